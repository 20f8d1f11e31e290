public class GuardTable {
    // The values CharacterSprite's guarded methods compare against: [14] guardA, [15] guardB, [16] guardC, [17] guardD
    public static final int[] values = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 35046, 63820, 49746, 2732
    };
}
