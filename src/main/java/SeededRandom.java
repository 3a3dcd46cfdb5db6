// Deterministic 48-bit linear congruential PRNG matching java.util.Random's sequence.
public final class SeededRandom {
    /**
     * 48-bit generator state; every update masks it to the low 48 bits.
     */
    private long seed;

    public SeededRandom() {
    }

    public SeededRandom(long newSeed) {
        setSeed(newSeed);
    }

    public final synchronized void setSeed(long newSeed) {
        // XORs with the multiplier as java.util.Random does, so equal seeds give equal sequences.
        seed = (newSeed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
    }

    protected final synchronized int next(int bits) {
        seed = (seed * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL;
        // Returns the top bits of the state, for 32 bits 47 to 16.
        return (int) (seed >>> (48 - bits));
    }

    public final int nextInt() {
        return next(32);
    }
}
