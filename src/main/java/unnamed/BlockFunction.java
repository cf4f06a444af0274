package unnamed;

/**
 * One step of a block transform over a shared CipherState. BitslicePermutation implements
 * permute and SliceRoundStep implements applyRound; the other one is not supported by either.
 */
interface BlockFunction {

	default void permute(byte[] message, byte[] out) {
		throw new UnsupportedOperationException("permute");
	}

	default void applyRound(byte[] input, byte[] output) {
		throw new UnsupportedOperationException("applyRound");
	}
}
