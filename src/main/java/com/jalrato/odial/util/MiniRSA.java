package com.jalrato.odial.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public class MiniRSA {
	private static final SecureRandom	random		= new SecureRandom();
	private static final BigInteger		one			= new BigInteger("1");
	
	private BigInteger					modulus		= new BigInteger("31086264656166796749721683757");
	private BigInteger					privateKey	= new BigInteger("PRIVATE_KEY_PLACEHOLDER");
	private BigInteger					publicKey	= new BigInteger("65537");
	private int							N			= 96;
	
	private static final byte[]			sharedSecret= new BigInteger("SHARED_SECRET_PLACEHOLDER").toByteArray();
	
	private MiniRSA() {
	}
	
	private MiniRSA(int N) {
		this.N = N;
		BigInteger p = BigInteger.probablePrime(N / 2, random);
		BigInteger q = BigInteger.probablePrime(N / 2, random);
		BigInteger phi = (p.subtract(one)).multiply(q.subtract(one));
		
		modulus = p.multiply(q);
		publicKey = new BigInteger("65537"); // common value in practice = 2^16 + 1
		privateKey = publicKey.modInverse(phi);
	}
	
	private static MiniRSA	_instanse	= null;
	
	public static MiniRSA getInstance() {
		if (_instanse == null) {
			_instanse = new MiniRSA();
		}
		return _instanse;
	}
	
	BigInteger encryptFromClient(BigInteger message) {
		return message.modPow(publicKey, modulus);
	}
	
	BigInteger decryptFromServer(BigInteger encrypted) {
		return encrypted.modPow(privateKey, modulus);
	}
	
	BigInteger encryptFromServer(BigInteger message) {
		return message.modPow(privateKey, modulus);
	}
	
	BigInteger decryptFromClient(BigInteger encrypted) {
		return encrypted.modPow(publicKey, modulus);
	}
	
	@Override
	public String toString() {
		String s = "";
		s += "public  = " + publicKey + "\n";
		s += "private = " + privateKey + "\n";
		s += "modulus = " + modulus;
		return s;
	}
	
	public String getServerResponse(String encMsg) {
		BigInteger response = MiniRSA.getInstance().decryptFromServer(new BigInteger(encMsg));
		response = response.subtract(new BigInteger(sharedSecret));
		encMsg = MiniRSA.getInstance().encryptFromServer(response).toString();
		return encMsg;
	}
	
	public BigInteger getClientMessage() {
		SecureRandom rand = new SecureRandom();
		BigInteger message = new BigInteger(N / 2 - 8, rand);
		return message;
	}
	
	public BigInteger getClientRequestMessage(BigInteger message) {
		BigInteger encrypt = MiniRSA.getInstance().encryptFromClient(message);
		return encrypt;
	}
	
	public boolean validateServerResponse(String svrMsg, BigInteger orgMsg) {
		BigInteger response = MiniRSA.getInstance().decryptFromClient(new BigInteger(svrMsg));
		response = response.add(new BigInteger(sharedSecret));
		if (orgMsg.equals(response))
			return true;
		else
			return false;
	}
	
	@Deprecated
	public static void main(String[] args) {
		int N = 80;
		MiniRSA key = new MiniRSA(N);
		System.out.println(key);
		
		// create random message, encrypt and decrypt
		BigInteger message = new BigInteger(79, random);
		long start = System.nanoTime();
		
		System.out.println("message   = " + message);
		BigInteger encrypt = key.encryptFromClient(message);
		BigInteger decrypt = key.decryptFromServer(encrypt);
		
		boolean comp = decrypt.equals(message);
		
		BigInteger modifiedServerMsg = (decrypt.add(new BigInteger(sharedSecret)));
		encrypt = key.encryptFromServer(modifiedServerMsg);
		
		decrypt = key.decryptFromClient(encrypt);
		BigInteger modifiedRecvMsg = (decrypt.subtract(new BigInteger(sharedSecret)));
		comp = modifiedRecvMsg.equals(message);
		
		long end = System.nanoTime();
		System.out.println("Total Time in ns: " + (end - start));
	}
}
