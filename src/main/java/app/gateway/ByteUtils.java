package app.gateway;

/**
*	Utility methods byte methods
*/
public class ByteUtils
{
	private static final	int BUFFER_SIZE = 5000;
	/**
	 * Never written to, so it stays zero and clearBytes can copy from it.
	 */
	private static final	byte[] zeroBuffer = new byte[BUFFER_SIZE];

/**
* 	Return true if |length| bytes of |array1|, starting at |o1| are the same as |length| bytes of |array2| starting at |o2|.
*/
	public static boolean regionEquals(byte array1[], int o1, byte array2[], int o2, int length)
	{
		// A region running past the end of its array counts as unequal rather than throwing.
		if (array1.length - o1 < length)
		{
			return false;
		}
		if (array2.length - o2 < length)
		{
			return false;
		}
		for (int i = 0; i < length; i++)
			if (array1[o1 + i] != array2[o2 + i])
			{
				return false;
			}
		return true;
	}

/**
*		Returns true if the given arrays are of the same size and contain the same elements
*/
	public static boolean arrayEquals(byte[] array1, byte[] array2)
	{
		// check they are the same size
		if (array1.length != array2.length)
		{
			return false;
		}
		// elements must be the same byte for byte
		for (int i = 0; i < array1.length; i++)
		{
			if (array1[i] != array2[i])
			{
				return false;
			}
		}
		return true;
	}

/**
*	Clears |length| bytes in the |array, starting at |offset|.
*/
	public static void clearBytes(byte array[], int offset, int length)
	{
		// Length must not exceed BUFFER_SIZE (5000), or arraycopy throws.
		System.arraycopy(zeroBuffer, 0, array, offset, length);
	}
}
