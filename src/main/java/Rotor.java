public final class Rotor {
    public byte level;
    public boolean changed;
    public boolean dirty;

    // four flags rotated as a ring by shiftLeft/shiftRight
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;

    public byte type;

    public boolean inverted;
    public boolean flipped;
    public boolean enabled;
    public boolean armed;
    public int step;
    public int offset;
    public boolean locked;

    public Rotor() {
        level = 0;
        changed = true;
        flagA = false;
        flagB = false;
        flagC = false;
        flagD = false;
        armed = false;
        step = 1;
    }

    // positive counts rotate right, negative counts rotate left
    public final void shift(int count) {
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                shiftRight();
            }
        } else {
            if (count < 0) {
                for (int n = 0; n > count; n--) {
                    shiftLeft();
                }
            }
        }
    }

    public final void shiftLeft() {
        boolean temp = flagA;

        flagA = flagB;
        flagB = flagC;
        flagC = flagD;
        flagD = temp;

        changed = true;
    }

    public final void shiftRight() {
        boolean temp = flagA;

        flagA = flagD;
        flagD = flagC;
        flagC = flagB;
        flagB = temp;

        changed = true;
    }
}
