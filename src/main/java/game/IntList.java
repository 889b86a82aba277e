package game;

/**
 * A growable list of ints. GameBoard keeps map cells in it as row * cols + col, and reads data
 * and size directly.
 */
public class IntList {
	public int[] data;
	public int size;

	public IntList() {
		this(16);
	}

	public IntList(int capacity) {
		data = new int[capacity];
	}

	public void push(int value) {
		if (size == data.length) {
			int[] grown = new int[data.length * 2 + 1];
			System.arraycopy(data, 0, grown, 0, size);
			data = grown;
		}
		data[size++] = value;
	}

	public int pop() {
		return data[--size];
	}

	public int last() {
		return data[size - 1];
	}

	public void clear() {
		size = 0;
	}

	/**
	 * Makes other hold the same values as this list.
	 */
	public void copyTo(IntList other) {
		other.clear();
		for (int i = 0; i < size; i++) {
			other.push(data[i]);
		}
	}

	public boolean contains(int value) {
		for (int i = 0; i < size; i++) {
			if (data[i] == value) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() {
		return size == 0;
	}
}
