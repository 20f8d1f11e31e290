/**
 * Holds one particle's position, per-axis offsets and lifetime; the constructor sets these and
 * leaves age at 0 and done false.
 */
public class Particle {
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int age;
    public int lifetime;
    public boolean done;

    public Particle(int x, int y, int dx, int dy, int lifetime) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.lifetime = lifetime;
    }
}
