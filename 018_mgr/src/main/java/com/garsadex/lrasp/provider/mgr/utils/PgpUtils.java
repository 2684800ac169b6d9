/*
 * Verifies a detached OpenPGP signature for a file with BouncyCastle. The public static
 * verifySignature opens the armored key, the armored signature file and the data file, and reads
 * the signature bytes fully. It then passes all three to a private instance overload, reached
 * through a lazily created singleton. That overload decodes the signature list, looks up the
 * signer's key in the key ring, feeds the file's bytes through the signature and reports whether
 * they match. Errors surface as false rather than exceptions, and the opened streams are closed in
 * a finally block.
 */
package com.garsadex.lrasp.provider.mgr.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.util.io.Streams;

public class PgpUtils {
    private static PgpUtils INSTANCE = null;

    /**
     * Created on the first call and reused afterwards; the instance holds no state.
     */
    public static PgpUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PgpUtils();
        }
        return INSTANCE;
    }

    private PgpUtils() {
    }

    private boolean verifySignature(BufferedInputStream dataIn, byte[] signatureBytes, InputStream keyIn) throws GeneralSecurityException, IOException, PGPException {
        PGPObjectFactory pgpFact = new PGPObjectFactory(signatureBytes);
        PGPSignatureList signatureList = null;
        Object object = pgpFact.nextObject();
        // Empty signature input yields no object and counts as a failed check.
        if (null == object) {
            return false;
        }
        // Signature packets may arrive wrapped in a compressed packet; the first object inside it
        // is taken as the list.
        if (object instanceof PGPCompressedData) {
            PGPCompressedData compressedData = (PGPCompressedData) object;
            pgpFact = new PGPObjectFactory(compressedData.getDataStream());
            signatureList = (PGPSignatureList) pgpFact.nextObject();
        } else {
            signatureList = (PGPSignatureList) object;
        }
        if (null == signatureList) {
            return false;
        }

        PGPPublicKeyRingCollection pgpPubRingCollection = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyIn));
        // Only the first signature in the list is checked; any others are ignored.
        PGPSignature sig = signatureList.get(0);
        if (null == sig) {
            return false;
        }
        // The key is chosen by the key id recorded in the signature, so a signer absent from the
        // configured ring gives false.
        PGPPublicKey key = pgpPubRingCollection.getPublicKey(sig.getKeyID());
        if (null == key) {
            return false;
        }
        // 数据校验
        sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider(new BouncyCastleProvider()), key);
        int ch;
        // read returns -1 at end of stream, so every byte of the file is fed to the signature, one
        // byte at a time.
        while ((ch = dataIn.read()) >= 0) {
            sig.update((byte) ch);
        }
        return sig.verify();
    }

    /**
     * Returns false instead of throwing on any parse or verification error, but closing a stream
     * can still throw IOException.
     */
    public static boolean verifySignature(File file, InputStream publicKey, File signFilePath) throws IOException {

        ArmoredInputStream pubKeyIs = null;
        FileInputStream signFileIn = null;
        ArmoredInputStream signFile = null;
        BufferedInputStream fileBuffer = null;
        try {
            pubKeyIs = new ArmoredInputStream(publicKey);
            signFileIn = new FileInputStream(signFilePath);
            signFile = new ArmoredInputStream(signFileIn);
            fileBuffer = new BufferedInputStream(new FileInputStream(file));
            // ArmoredInputStream has already removed the ASCII armor, so these bytes are the
            // binary signature packets that the private overload parses, read to their end.
            byte[] signFileBytes = Streams.readAll(signFile);
            return PgpUtils.getInstance().verifySignature(fileBuffer, signFileBytes, pubKeyIs);
        } catch (Exception e) {
            // Includes a packet of the wrong type failing its cast; the trace is printed and the
            // method falls through to return false.
            e.printStackTrace();
        } finally {
            // Runs after the return in the try as well; closing the BufferedInputStream also
            // closes the file stream it wraps.
            if (null != pubKeyIs) {
                pubKeyIs.close();
            }
            if (null != signFile) {
                signFile.close();
            }
            if (null != signFileIn) {
                signFileIn.close();
            }
            if (null != fileBuffer) {
                fileBuffer.close();
            }
        }
        return false;
    }
}
