public class MarkerState {
    // Progress of the current quest: drops collected, drops required, and the NPCs (kind - 2) it flags
    public int current;
    public int target;
    public boolean[] npcMarked;
}
