/*
 * Builds fixed keyed-hash and cipher-MAC parameter sets once, while the class initializes, and
 * exposes them as public constants. Each set goes through its type's builder. Any exception from a
 * builder is rethrown as InitFailureException, so a rejected set makes class loading fail instead
 * of leaving a constant null.
 */
package unnamed;

public abstract class CryptoParams {
    public static final KeyedHashParameters smallParams = buildHashParameters(32, 16, HashKind.SHORT);

    static {
        // Java runs static initializers in source order, so this block runs after smallParams is
        // assigned and before largeParams and streamingParams.
        try {
            StateHolder builder = KeyedHashParameters.builder();
            builder.keySize = 32;
            builder.tagSize = 32;
            builder.variant = OutputVariant.PRIMARY;
            builder.hashKind = HashKind.SHORT;
            builder.build();
        } catch (Exception e) {
            throw new InitFailureException(e);
        }
        try {
            StateHolder builder2 = KeyedHashParameters.builder();
            builder2.keySize = 64;
            builder2.tagSize = 32;
            builder2.variant = OutputVariant.PRIMARY;
            builder2.hashKind = HashKind.LONG;
            builder2.build();
        } catch (Exception e2) {
            throw new InitFailureException(e2);
        }
    }

    public static final KeyedHashParameters largeParams = buildHashParameters(64, 64, HashKind.LONG);
    public static final CipherMacParameters streamingParams = buildCipherMacParameters(32, 16, CipherMacVariant.PRIMARY);

    /**
     * Each hash set built here uses OutputVariant.PRIMARY, and only the sizes and hash kind vary;
     * smallParams, for example, is key size 32, tag size 16, SHORT.
     */
    private static KeyedHashParameters buildHashParameters(int keySize, int tagSize, HashKind hashKind) {
        try {
            StateHolder builder = KeyedHashParameters.builder();
            builder.keySize = Integer.valueOf(keySize);
            builder.tagSize = Integer.valueOf(tagSize);
            builder.variant = OutputVariant.PRIMARY;
            builder.hashKind = hashKind;
            return builder.build();
        } catch (Exception e) {
            throw new InitFailureException(e);
        }
    }

    /**
     * Sizes go through setter methods while the variant is assigned directly; streamingParams
     * passes key size 32 and tag size 16.
     */
    private static CipherMacParameters buildCipherMacParameters(int keySize, int tagSize, CipherMacVariant variant) {
        try {
            CipherMacBuilder builder = CipherMacParameters.builder();
            builder.setKeySize(keySize);
            builder.setTagSize(tagSize);
            builder.variant = variant;
            return builder.build();
        } catch (Exception e) {
            throw new InitFailureException(e);
        }
    }
}
