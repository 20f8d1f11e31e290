public class KeyTable {
    // The values ImageArchive's guarded methods compare against: [18] decodeGuardA, [19] loadGuardB
    public static final int[] guardValues = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50800, 34927
    };
}
