/**
 * Holds one rotatable element's four neighbour links (up, right, down, left) with its type, power
 * flag and step, plus a saved copy of each. shift turns the links by quarter turns, one shiftLeft
 * or shiftRight per unit of count, and each turn sets changed.
 */
public final class Rotor {
    public byte savedType;
    public boolean changed;
    public boolean savedRight;

    // links to the four neighbours, rotated as a ring by shiftLeft/shiftRight
    public boolean linkUp;
    public boolean linkRight;
    public boolean linkDown;
    public boolean linkLeft;

    public byte type;

    public boolean savedDown;
    public boolean savedLeft;
    public boolean savedUp;
    public boolean powered;
    public int step;
    public int savedStep;
    public boolean savedPowered;

    public Rotor() {
        savedType = 0;
        changed = true;
        linkUp = false;
        linkRight = false;
        linkDown = false;
        linkLeft = false;
        powered = false;
        step = 1;
    }

    // positive counts rotate right, negative counts rotate left
    public final void shift(int count) {
        if (count > 0) {
            for (int n = 0; n < count; n++) {
                shiftRight();
            }
        } else {
            // A count of zero matches neither branch and leaves the links and changed untouched;
            // shift(-2) runs shiftLeft twice as n goes 0, -1.
            if (count < 0) {
                for (int n = 0; n > count; n--) {
                    shiftLeft();
                }
            }
        }
    }

    public final void shiftLeft() {
        boolean temp = linkUp;

        // Each link takes its clockwise neighbour's value, so a lone linkRight becomes a lone
        // linkUp.
        linkUp = linkRight;
        linkRight = linkDown;
        linkDown = linkLeft;
        linkLeft = temp;

        changed = true;
    }

    public final void shiftRight() {
        boolean temp = linkUp;

        // linkUp was saved in temp before being overwritten; a lone linkUp ends up as a lone
        // linkRight.
        linkUp = linkLeft;
        linkLeft = linkDown;
        linkDown = linkRight;
        linkRight = temp;

        changed = true;
    }
}
