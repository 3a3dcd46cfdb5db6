public final class Rotor {
    public byte level;
    public boolean changed;
    public boolean dirty;

    // links to the four neighbours, rotated as a ring by shiftLeft/shiftRight
    public boolean linkUp;
    public boolean linkRight;
    public boolean linkDown;
    public boolean linkLeft;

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
        linkUp = false;
        linkRight = false;
        linkDown = false;
        linkLeft = false;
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
        boolean temp = linkUp;

        linkUp = linkRight;
        linkRight = linkDown;
        linkDown = linkLeft;
        linkLeft = temp;

        changed = true;
    }

    public final void shiftRight() {
        boolean temp = linkUp;

        linkUp = linkLeft;
        linkLeft = linkDown;
        linkDown = linkRight;
        linkRight = temp;

        changed = true;
    }
}
