/*
 * Checks SHA256withRSA signatures with the public key of an X.509 certificate passed as bytes.
 * verifyWithSHA256 checks a payload held in memory. verifyFile and verifyFileEx stream a byte
 * range of a file into the verifier in chunks, and verifyFileEx also reads the signature from that
 * same file. Every caught exception is printed and ends in a false result, so false means either a
 * bad signature or a check that could not complete.
 */
package com.telvaza.gsf;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class GSrsa {
	
	/**
	 * The path is decoded as UTF-8. blocks is one more than the number of whole blocks: for
	 * dataLen 10 and blockSize 4 it is 3, giving reads of 4, 4 and 2 bytes. For dataLen 8 it is
	 * also 3, and the last read is 0 bytes, which adds nothing to the hash. A blockSize of zero, a
	 * missing file or a short read makes the method return false.
	 */
	public final static boolean verifyFile(byte[] path,byte[] signature,byte[] certificate,int dataStart,int dataLen,int blockSize)
	{
		boolean result = false;
		try (RandomAccessFile inputFile = new RandomAccessFile(new String(path,"UTF-8"),"r")) {
			byte[] workData;
			int i;
			int blocks = (int)(dataLen / blockSize) + 1;
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(certificate);
			Certificate cert = cf.generateCertificate(in);
			PublicKey publicKey=cert.getPublicKey();
			Signature clientSig = Signature.getInstance("SHA256withRSA");
			clientSig.initVerify(publicKey);
			inputFile.seek(dataStart);
			for(i=0;i<blocks;i++)
			{
				int currentSize = dataLen;
				if (dataLen > blockSize)
					currentSize = blockSize;
				dataLen -= blockSize;

				workData = new byte[currentSize];
				
				// RandomAccessFile.read may return fewer bytes than asked for, and any short read
				// stops the check instead of hashing part of a block.
				if (inputFile.read(workData,0,currentSize)!=currentSize) throw new Exception("Error");
				clientSig.update(workData);
			}
			// The signature must match the hash of exactly the bytes passed to update, so the
			// range must equal what was signed.
			result = clientSig.verify(signature);
		} catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | EOFException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Works like verifyFile, but first reads signatureLen bytes at signatureStart. It then seeks
	 * back to dataStart, so the two ranges may lie in either order.
	 */
	public final static boolean verifyFileEx(byte[] path,byte[] certificate,int signatureStart,int signatureLen,int dataStart,int dataLen,int blockSize)
	{
		boolean result = false;
		try (RandomAccessFile inputFile = new RandomAccessFile(new String(path,"UTF-8"),"r")) {
			byte[] workData;
			byte[] signature;
			int i;
			int blocks = (int)(dataLen / blockSize) + 1;
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(certificate);
			Certificate cert = cf.generateCertificate(in);
			PublicKey publicKey=cert.getPublicKey();
			Signature clientSig = Signature.getInstance("SHA256withRSA");
			clientSig.initVerify(publicKey);

			signature = new byte[signatureLen];
			inputFile.seek(signatureStart);
			if (inputFile.read(signature,0,signatureLen)!=signatureLen) throw new Exception("Error");
			
			
			inputFile.seek(dataStart);
			for(i=0;i<blocks;i++)
			{
				int currentSize = dataLen;
				if (dataLen > blockSize)
					currentSize = blockSize;
				dataLen -= blockSize;

				workData = new byte[currentSize];
				
				if (inputFile.read(workData,0,currentSize)!=currentSize) throw new Exception("Error");
				clientSig.update(workData);
			}
			result = clientSig.verify(signature);
		} catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | EOFException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Verifies the whole payload in a single update; exceptions of kinds not listed in the catch
	 * are not handled here and reach the caller.
	 */
	public final static boolean verifyWithSHA256(byte[] signature,byte[] payload,byte[] certificate)
	{
		boolean result = false;
		try {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream in = new ByteArrayInputStream(certificate);
		Certificate cert = cf.generateCertificate(in);
		PublicKey publicKey=cert.getPublicKey();

			Signature clientSig = Signature.getInstance("SHA256withRSA");
			clientSig.initVerify(publicKey);
			clientSig.update(payload);
			result=clientSig.verify(signature);
		} catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
			e.printStackTrace();
		}
		return result;
	}
}
