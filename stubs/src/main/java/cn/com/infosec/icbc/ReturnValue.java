/*
 * Stand-in for the bank's signing library: called members only, written from their callers.
 * SHA1withRSA with a password-encrypted PKCS#8 private key and an X.509 certificate.
 */
package cn.com.infosec.icbc;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class ReturnValue {

	private static final String ALGORITHM = "SHA1withRSA";

	/**
	 * Signs the first len bytes of data. key is a password-encrypted PKCS#8 private key in DER;
	 * a wrong password or a key that can't be read is an InvalidKeyException.
	 */
	public static byte[] sign(byte[] data, int len, byte[] key, char[] password)
			throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException,
			SignatureException {
		PrivateKey privateKey;
		try {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(key);
			SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName());
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(
					info.getKeySpec(factory.generateSecret(new PBEKeySpec(password))));
		} catch (Exception e) {
			throw new InvalidKeyException("private key can't be read: " + e.getMessage(), e);
		}
		Signature signature = Signature.getInstance(ALGORITHM);
		signature.initSign(privateKey);
		signature.update(data, 0, len);
		return signature.sign();
	}

	/**
	 * 0 when sign is the signature of the first len bytes of data by the key of cert (an X.509
	 * certificate, DER or PEM), -1 when it isn't; a certificate that can't be read is an
	 * InvalidKeyException.
	 */
	public static int verifySign(byte[] data, int len, byte[] cert, byte[] sign)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		Certificate certificate;
		try {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(cert));
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException("certificate can't be read: " + e.getMessage(), e);
		}
		Signature signature = Signature.getInstance(ALGORITHM);
		signature.initVerify(certificate);
		signature.update(data, 0, len);
		try {
			return signature.verify(sign) ? 0 : -1;
		} catch (SignatureException e) {
			// a signature of the wrong length or form does not hold either
			return -1;
		}
	}

	public static byte[] base64enc(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/** Line breaks are skipped. */
	public static byte[] base64dec(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
