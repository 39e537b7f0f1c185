package com.solnelio.android.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One parsed drawing command: a type, its string args, then its int args. Instances are recycled
 * through Pool, so the arrays only grow and may still hold values from an earlier command.
 */
public class PaintCommand {
    private PaintCommandType type;
    private String[] stringParams;
    private int[] intParams;
    private int numOfArgs;

    private PaintCommand() {
    }

    private PaintCommand(PaintCommandType type) {
        this.type = type;
        ensureCapacity();
    }

    private void initWithCommandStr(String commandString) {
        // A command string is the type name followed by comma-separated args, e.g.
        // "ln,1,2,3,4,5,6" gives DRAWLINE with six ints. String.split drops trailing empty fields,
        // so "ln,1," counts one arg.
        String[] args = commandString.split(",");
        int currIndex = 0;
        type = PaintCommandType.parseFromName(args[currIndex++]);
        numOfArgs = args.length - currIndex;
        if (type == null) {
            throw new UnsupportedOperationException("Unknown command type: '" + args[currIndex - 1] + "'");
        }

        ensureCapacity(numOfArgs);

        // first string args
        for (int i = 0; i < type.getNumOfStrParams(); i++) {
            // Args are split on ',' and commands on ';', so those characters can reach a string
            // param only as \ddd escapes.
            stringParams[i] = escapeChar(args[currIndex + i]);
        }

        currIndex += type.getNumOfStrParams();

        int numOfIntParams;

        // process the remaining of the numeric args
        if (type.getNumOfIntParams() == PaintCommandType.VAR_ARGS) {
            // number of args depends on the number of integer args left
            numOfIntParams = numOfArgs - type.getNumOfStrParams();
        } else {
            numOfIntParams = type.getNumOfIntParams();

            // For fixed-count types the counts differ here, so checkArguments always throws.
            if (numOfIntParams != numOfArgs - type.getNumOfStrParams()) {
                checkArguments();
            }
        }

        for (int i = 0; i < numOfIntParams; i++) {
            try {
                intParams[i] = Integer.parseInt(args[currIndex++]);
            } catch (final NumberFormatException e) {
                // The reported position counts the type name as arg 0.
                throw new UnsupportedOperationException("Invalid arguments in command " + type
                        + ": expect arg: " + (currIndex - 1) + " an integer: " + commandString);
            }
        }
    }

    public void setStrParams(String... strs) {
        for (int i = 0; i < strs.length; i++) {
            stringParams[i] = strs[i];
        }
    }

    public void setIntParams(int... integers) {
        for (int i = 0; i < integers.length; i++) {
            intParams[i] = integers[i];
        }
    }

    public void setNumOfIntParams(int n) {
        intParams = new int[n];
    }

    public void setIntParamAtIndex(int index, int param) {
        intParams[index] = param;
    }

    /**
     * Shorts are sign-extended. Copying stops at the end of either array, so extra values are
     * dropped without error.
     */
    public void setIntParams(int dest_start_index, short[] arr) {
        int j = 0;
        for (int i = dest_start_index; i < intParams.length && j < arr.length; i++, j++) {
            intParams[i] = arr[j];
        }
    }

    public PaintCommandType getType() {
        return this.type;
    }

    public void checkArguments() {
        if (numOfArgs != type.getTotalNumberOfArgs()) {
            throw new UnsupportedOperationException("Command '" + getType() + "' expects "
                    + type.getTotalNumberOfArgs() + " number of arguments, got " + numOfArgs);
        }
    }

    /**
     * Only string positions are readable here; any int position returns null.
     */
    public String getArg(int index) {
        if (index < type.getNumOfStrParams()) {
            return stringParams[index];
        }
        return null;
    }

    /**
     * Indices cover strings first, then ints. For DRAWTEXT (3 strings, 8 ints), index 3 reads
     * intParams[0], and 0-2 or 11 and up return 0. VAR_ARGS types skip this check, so an index
     * past the ints throws instead.
     */
    public int getArgAsInt(int index) {
        if ((index < type.getNumOfStrParams() || index >= type.getTotalNumberOfArgs())
                && type.getTotalNumberOfArgs() != -1) {
            return 0;
        }
        return intParams[index - type.getNumOfStrParams()];
    }

    /**
     * Returns the backing array, which can be longer than this command's int count after reuse.
     */
    public int[] getIntArgs() {
        return intParams;
    }

    /**
     * Only grows the arrays. For VAR_ARGS types the int array is sized from the actual arg count;
     * a polygon with 10 args needs 10 ints.
     */
    public void ensureCapacity(int numOfArgs) {
        ensureCapacity();
        if (type.getNumOfIntParams() == PaintCommandType.VAR_ARGS) {
          int intArgCount = numOfArgs - type.getNumOfStrParams();
          if (intParams == null || intParams.length < intArgCount) {
              this.intParams = new int [intArgCount];
          }
        }
    }

    private void ensureCapacity() {
        if (this.stringParams == null || this.stringParams.length < type.getNumOfStrParams()) {
            // always keep at least one slot, even for commands without string params
            int strArgLen = Math.max(type.getNumOfStrParams(), 1);
            this.stringParams = new String[strArgLen];
        }

        if (type.getNumOfIntParams() != PaintCommandType.VAR_ARGS) {
            if (this.intParams == null || this.intParams.length < type.getNumOfIntParams()) {
                // allocate at least 8 slots so the array can be reused by other command types
                int intArgLen = Math.max(type.getNumOfIntParams(), 8);
                this.intParams = new int[intArgLen];
            }
        }
    }

    /**
     * Commands are added to the buffer in string order; empty segments, as from ";;", are skipped.
     */
    public static void parseCommands(PaintBuffer buffer, String commandStr) {
        String[] strs = commandStr.split(";");
        for (int i = 0; i < strs.length; i++) {
            String commandString = strs[i];
            if (commandString.length() > 0) {
                PaintCommand command = buffer.getPaintCommandPool().checkout(commandString);
                buffer.addCommand(command);
            }
        }
    }

    /**
     * This function decodes "\ddd" escapes and removes the first and the last character
     * (the surrounding "'").
     *
     * @param arg the quoted argument
     * @return a String with "'" at the beginning and the end of the string removed.
     */
    private String escapeChar(String arg) {
        final StringBuilder builder = new StringBuilder();
        int i = 0;
        final int strLength = arg.length();
        while (i < strLength) {
            char c = arg.charAt(i);
            if (c != '\\') {
                builder.append(c);
                i++;
            } else {
                // An escape needs three digits plus the closing quote after them. The digits are
                // decimal, so "\065" becomes char 65.
                if ((i + 3) < strLength) {
                    int charCode = Integer.parseInt(arg.substring(i + 1, i + 4));
                    c = (char)charCode;
                    builder.append(c);
                    i += 4;
                } else {
                    // catch bad string, drop the message and returns the current built string
                    // without its opening quote
                    return builder.length() > 0 ? builder.substring(1) : builder.toString();
                }
            }
        }
        // Strips the quotes: "'ab'" yields "ab". An input shorter than two characters throws
        // StringIndexOutOfBoundsException.
        return builder.substring(1, builder.length() - 1);
    }

    /**
     * Commands are taken from and returned to the end of the list, so the most recently returned
     * one is reused first.
     */
    public static class Pool {
        private final List<PaintCommand> pool;
        final int POOL_MAX_COUNT;

        Pool() {
            this.POOL_MAX_COUNT = 1000;

            this.pool = Collections.synchronizedList(new ArrayList<PaintCommand>());
        }

        /**
         * Checkout a recyclable PaintCommand from the pool.
         * @param type PaintCommandType
         * @return a recyclable PaintCommand
         */
        public PaintCommand checkout(final PaintCommandType type) {
            PaintCommand c;
            if (pool.size() == 0) {
                c = new PaintCommand(type);
            } else {
                c = pool.remove(pool.size() - 1);
                // The reused command keeps its old arrays; ensureCapacity replaces them only if
                // the new type needs more slots.
                c.type = type;
                c.ensureCapacity();
            }
            return c;
        }

        /**
         * Checkout a new PaintCommand from a command string
         *
         * @param commandString command string
         * @return a recyclable command of type PaintCommand
         */
        public PaintCommand checkout(final String commandString) {
            PaintCommand c;
            if (pool.size() > 0) {
                c = pool.remove(pool.size() - 1);
                c.initWithCommandStr(commandString);
            } else {
                final PaintCommand p = new PaintCommand();
                p.initWithCommandStr(commandString);
                c = p;
            }

            return c;
        }

        /**
         * Return a recyclable PaintCommand to the Pool to be used later.
         *
         * If the pool already holds POOL_MAX_COUNT commands, the command is dropped.
         *
         * @param command the PaintCommand to be returned back to the pool
         */
        public void checkin(final PaintCommand command) {
            if (pool.size() < POOL_MAX_COUNT) {
                pool.add(command);
            }
        }
    }

    @Override
    public String toString() {
        return "Type: " + getType() + " Int Args:"  + Arrays.toString(intParams) + " String Args:" + Arrays.toString(stringParams);
    }
}
