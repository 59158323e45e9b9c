import java.util.Random;

public final class MathUtils {

    public static Random random = new Random();

    /**
     * Returns a random int between start and range, both inclusive.
     */
    public static int randomRange(int start, int range) {
        // Example: randomRange(3, 5) gives 3, 4 or 5. The shift keeps the remainder non-negative.
        // A range equal to start - 1 divides by zero.
        return (((random.nextInt() >>> 1) % (range - start + 1)) + start);
    }

    // y is the bottom edge; the rectangle extends upwards by its height
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int top1 = y1 - h1;
        int top2 = y2 - h2;
        // Touching edges count as overlap because every comparison is inclusive.
        return x1 <= x2 + w2 && x2 <= x1 + w1 && top1 <= top2 + h2 && top2 <= top1 + h1;
    }
}
