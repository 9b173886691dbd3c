/*
 * A Pig function that hashes the string form of its single argument with 128-bit MurmurHash3 x64.
 * It returns the result as a string made by MurmurHash.ToUnsignedLongString.
 */
package com.miravel.common.pig;

import com.miravel.util.MurmurHash;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

/**
 * 计算源字符串的128位MurmurHash
 * 
 */
public class CalcMurmurHash extends EvalFunc<String> {

	public String exec(Tuple input) throws IOException {
		// Exactly one argument is required; any other count gives null.
		if (null == input || 1 != input.size()) {
			return null;
		}

		try {
			return MurmurHash.ToUnsignedLongString(
					MurmurHash.MurmurHash3_x64_128(input.get(0).toString()));
		} catch (Exception e) {
			// Any failure, including a null argument, becomes an IOException that carries only the
			// message.
			throw new IOException(
					String.format(
							"Exception catched when calculating the MurmurHash, details : [%s]",
							e.getMessage()));
		}
	}
}
