package com.solnelio.android.widget;

/**
 * An enum to capture all paint commands
 * <code>name</code> is the command type string value that will be used in the content model
 * <code>numOfStringParams</code> the number of String params of the command type
 * <code>numOfIntParams</code> the number of int params of the command type or VAR_ARGS if the count varies
 */
public enum PaintCommandType {
    /**
     * The first value is the name used in command strings and matched by parseFromName, not the
     * constant's name. Changing it breaks parsing of existing command strings.
     */
    BEGIN_DRAW("beingDraw", 0, 0),
    DRAW_BUF("drawBuf", 0, 1),
    SET_CLIP("setClip", 0, 4),
    DRAWKEYBOARD("kb", 1, 3),
    DRAWLINE("ln", 0, 6),
    /**
     * -1 is VAR_ARGS: the int count comes from how many args the command string carries.
     */
    DRAWTRACEPATH("tr", 0, -1),
    DRAWTEXT("tx", 3, 8),
    DRAWBITMAP("bmp", 1, 7),
    DRAWHIGHLIGHT("hi", 0, 5),
    DRAWICON("icon", 1, 2),
    DRAWBITMAPTILEDX("tilex", 1, 3),
    DRAWPOLYGON("polygon", 0, -1),
    FLUSH_DRAWING("flush", 0, 0),
    FLUSH_BUF("flushBuf", 0, 4);

    public static final int VAR_ARGS = -1;
    private String name;
    private int numOfStringParams;
    private int numOfIntParams;

    PaintCommandType(final String name, final int numOfStringParams, final int numOfIntParams) {
        this.name = name;
        this.numOfStringParams = numOfStringParams;
        this.numOfIntParams = numOfIntParams;
    }

    @Override
    public final String toString() {
        // Returns the command-string name, so error messages show e.g. 'ln' rather than DRAWLINE.
        return name;
    }

    /**
     * Return the total number of parameters for this command type
     *
     * @return -1 if number of arguments varies, otherwise number of strings + number of integers
     */
    public final int getTotalNumberOfArgs() {
        // Any negative count makes the total -1, which getArgAsInt treats as having no upper
        // bound.
        if (this.numOfStringParams < 0 || this.numOfIntParams < 0) {
            return -1;
        } else {
            return this.numOfStringParams + this.numOfIntParams;
        }
    }

    public final int getNumOfStrParams() {
        return numOfStringParams;
    }

    public final int getNumOfIntParams() {
        return numOfIntParams;
    }

    /**
     * Linear, case-sensitive scan. Returns null for unknown names, which PaintCommand turns into
     * an exception.
     */
    public static PaintCommandType parseFromName(final String name) {
        for (final PaintCommandType type : PaintCommandType.values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
