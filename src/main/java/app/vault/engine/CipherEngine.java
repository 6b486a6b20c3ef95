package app.vault.engine;

import org.bouncycastle.crypto.engines.DESedeEngine;

/**
 * The Triple DES (DESede) block engine that SealedRecord's cipher runs on.
 */
public final class CipherEngine extends DESedeEngine {
}
