/*
 * Shows a collectable pickup as one particle, drawn as a gold image that blinks late in its life
 * plus a sparkle loop. update ages and moves the particle. checkHit reports a collection through
 * GameCanvas.collectDrop when the player overlaps it. render and update are separate calls: tick
 * advances only in render, and age and position only in update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect {
    public Particle[] particles;
    public boolean finished = false;
    public int frameWidth;
    public int frameHeight;
    public int variant;
    public int eventId;
    public int tick;
    public int count;
    public int startX;
    public int startY;
    public int delay;
    public boolean active;

    public Effect(Image img, int x, int y, int variant, int eventId, int delay) {
        this.variant = variant;
        this.startX = x;
        this.startY = y;
        this.tick = 0;
        this.eventId = eventId;
        this.delay = delay;
        this.active = true;
        this.init(this.eventId);
    }

    public void init(int dir) {
        frameWidth = 20;
        frameHeight = 16;
        particles = new Particle[1];
        particles[0] = new Particle(startX, startY, 0, 0, 300);
        count = particles.length;
    }

    public void render(Graphics g, int cx, int cy) {
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].done) {
                g.setClip(particles[i].x + cx, particles[i].y + cy, frameWidth, frameHeight);
                // After age 250 the gold image is drawn only on even ages, so it blinks until the
                // particle ends.
                if (particles[i].age < 250 || particles[i].age % 2 == 0) {
                    g.drawImage(GameCanvas.goldImage, particles[i].x + cx, particles[i].y + cy, 0);
                }
                g.setClip(particles[i].x + cx, particles[i].y + cy, 12, 11);
                // The sparkle follows the shared tick. Ticks 0-3 and 8-11 show the left 12-pixel
                // cell, 4-7 the next cell, and 12-19 nothing. At 20 tick resets to 0, and the
                // increment below turns it into 1.
                if (tick < 4) {
                    g.drawImage(GameCanvas.sparkleSheet, particles[i].x + cx, particles[i].y + cy, 0);
                }
                else if (tick < 8) {
                    g.drawImage(GameCanvas.sparkleSheet, particles[i].x + cx - 12, particles[i].y + cy, 0);
                }
                else if (tick < 12) {
                    g.drawImage(GameCanvas.sparkleSheet, particles[i].x + cx, particles[i].y + cy, 0);
                }
                else if (tick >= 20) {
                    tick = 0;
                }
            }
        }
        tick++;
    }

    public void update() {
        int alive = 0;
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].done) {
                particles[i].x += particles[i].dx;
                particles[i].y += particles[i].dy;
                particles[i].age++;
                // A particle still counts as alive on the update where it expires, so finished is
                // set one update later.
                if (particles[i].age > particles[i].lifetime) {
                    particles[i].done = true;
                }
                alive++;
            }
        }
        if (alive == 0) {
            finished = true;
            stop();
        }
    }

    public void stop() {
        finished = true;
        System.gc();
    }

    public void checkHit(CharacterSprite player) {
        if (!finished) {
            for (int i = 0; i < particles.length; i++) {
                int px = particles[i].x;
                int py = particles[i].y;
                // Left and right edges are tested at mid-height. The first hit collects eventId as
                // a byte, marks that particle done and ends the check.
                if (player.isInRangeX(px, py + frameHeight / 2) || player.isInRangeX(px + frameWidth, py + frameHeight / 2)) {
                    GameCanvas.collectDrop((byte)eventId);
                    particles[i].done = true;
                    return;
                }
            }
        }
    }
}
