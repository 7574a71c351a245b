/*
 * Keeps ints in an array that grows by doubling, with size counting the used slots at the front.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * Growable list of int values.
 */
public class IntVector {
    private int[] data = new int[8];
    private int size;

    public IntVector() {
    }

    public void add(int v) {
        if (size == data.length) {
            // Capacity starts at 8 and doubles when full, so the ninth add copies into 16 slots.
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = v;
    }

    public boolean contains(int v) {
        return indexOf(v) >= 0;
    }

    public int get(int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException("Index " + i + ", size " + size);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    public boolean removeElement(int v) {
        int i = indexOf(v);
        if (i < 0) {
            return false;
        }
        // Shifts later values left over the first match only, so removing 3 from [3, 5, 3] leaves
        // [5, 3].
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
        return true;
    }

    private int indexOf(int v) {
        for (int i = 0; i < size; i++) {
            if (data[i] == v) {
                return i;
            }
        }
        return -1;
    }
}
