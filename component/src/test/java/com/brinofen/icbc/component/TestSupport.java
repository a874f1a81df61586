package com.brinofen.icbc.component;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import stubs.BankServer;

/**
 * The platform's arguments and message, and keys made here for the tests: NAME.jks (JKS, one key
 * pair for 127.0.0.1, password PASS), NAME.crt (its certificate, PEM) and NAME.key (its private key
 * as password-encrypted PKCS#8 DER, as the signing library reads it).
 */
final class TestSupport {

	/**
	 * Used as both the store and the key password: BankServer.start and writeKey unlock the key
	 * with the store password, so -keypass must stay equal to -storepass.
	 */
	static final String PASS = "changeit";

	static final File DIR = new File("test-keys");

	/** Arguments from NAME=VALUE pairs. */
	static HiATLParam args(String... pairs) {
		HiATLParam args = new HiATLParam();
		for (String pair : pairs) {
			// The split is at the first '=', so "url=a=b" gives url and "a=b"; a pair with no '='
			// throws StringIndexOutOfBoundsException.
			args.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return args;
	}

	static HiMessageContext context(HiETF body) {
		return new HiMessageContext(new HiMessage(body));
	}

	static File jks(String name) throws Exception {
		File jks = new File(DIR, name + ".jks");
		// Only the .jks is checked, so a deleted .crt or .key beside an existing .jks is not made
		// again.
		if (!jks.exists()) {
			DIR.mkdirs();
			keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
					"-dname", "CN=" + name, "-ext", "SAN=ip:127.0.0.1", "-validity", "3650",
					"-storetype", "JKS", "-keystore", jks.getPath(), "-storepass", PASS, "-keypass", PASS);
			keytool("-exportcert", "-rfc", "-alias", name, "-keystore", jks.getPath(),
					"-storepass", PASS, "-file", crt(name).getPath());
			// This must follow genkeypair: writeKey calls jks(name), which would recurse while the
			// .jks is missing.
			writeKey(name, PASS, new File(DIR, name + ".key"));
		}
		return jks;
	}

	static File crt(String name) {
		return new File(DIR, name + ".crt");
	}

	static File key(String name) throws Exception {
		jks(name);
		return new File(DIR, name + ".key");
	}

	/** name's private key, encrypted under password with PBE-SHA1-3DES, written to file. */
	static void writeKey(String name, String password, File file) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(jks(name))) {
			store.load(in, PASS.toCharArray());
		}
		Key key = store.getKey(name, PASS.toCharArray());
		byte[] salt = new byte[8];
		// The salt is random, so each call writes a different file for the same key.
		new SecureRandom().nextBytes(salt);
		String algorithm = "PBEWithSHA1AndDESede";
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray())),
				new PBEParameterSpec(salt, 2048));
		// These parameters are read after init, so they carry the salt and the 2048 iterations
		// that the reader needs.
		AlgorithmParameters params = cipher.getParameters();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new EncryptedPrivateKeyInfo(params, cipher.doFinal(key.getEncoded())).getEncoded());
	}

	/**
	 * The bank stand-in, started on 127.0.0.1 and a free port with the key pair bank and, for
	 * client certificates, the trust store given; the JVM's trust store trusts bank only.
	 */
	static HttpsServer startBank(File clientTrust) throws Exception {
		// The default SSLContext reads these properties once, so they must be set before any
		// default-SSL connection in this JVM.
		System.setProperty("javax.net.ssl.trustStore", trustStore("jvm-trust.jks", "bank").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		return BankServer.start(0, jks("bank").getPath(), PASS,
				clientTrust == null ? null : clientTrust.getPath(), PASS);
	}

	/** A JKS trust store, password PASS, trusting the certificates of names. */
	static File trustStore(String storeName, String... names) throws Exception {
		File store = new File(DIR, storeName);
		// The store is made only when its file is missing, so a later call with other names gets
		// the first store unchanged.
		if (!store.exists()) {
			for (String name : names) {
				jks(name);
				keytool("-importcert", "-noprompt", "-alias", name, "-file", crt(name).getPath(),
						"-storetype", "JKS", "-keystore", store.getPath(), "-storepass", PASS);
			}
		}
		return store;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + command);
		}
	}
}
