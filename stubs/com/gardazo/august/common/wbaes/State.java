// Stand-in for the white-box AES library's cipher state (com.gardazo.august.common.wbaes.State): a 16-byte block as a
// 4x4 matrix, which transpose turns between byte order and AES's column order.
package com.gardazo.august.common.wbaes;

public class State {
    private byte[] state;
    private boolean transposed;

    /** The block (copied when copy is set), already in column order when transposed is set. */
    public State(byte[] state, boolean copy, boolean transposed) {
        this.state = copy ? state.clone() : state;
        this.transposed = transposed;
    }

    public void transpose() {
        byte[] t = new byte[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) t[4 * j + i] = state[4 * i + j];
        }
        state = t;
        transposed = !transposed;
    }

    public byte[] getStateCopy() {
        return state.clone();
    }

    /** The block in byte order. */
    byte[] getBlock() {
        if (!transposed) return state.clone();
        transpose();
        byte[] block = state.clone();
        transpose();
        return block;
    }

    /** Sets the block from byte order; the state is then in byte order. */
    void setBlock(byte[] block) {
        state = block.clone();
        transposed = false;
    }
}
