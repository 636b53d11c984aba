package com.alvinix;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.PaddedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A class for encrypting/decrypting messages of arbitrary size using AES and BouncyCastle
 */
public class Encr
{
    // BouncyCastle
    private BufferedBlockCipher cipher = new PaddedBlockCipher(new CBCBlockCipher(
            new AESEngine()));
    private KeyParameter key;

    /**
     * 
     * @param key las llaves de encriptacion/des-encriptacion
     */
    public Encr(byte[] key)
    {
    	this.key = new KeyParameter(key);
    }

    /**
     * Process the entire input content, without regard to chunking
     * 
     * @param input chuncho de bytes a encriptar/des-encriptar
     * @return bytes encriptados/des-encriptados
     * @throws CryptoException si ocurre algun error en el proceso de des-encriptacion
     */
    private byte[] callCipher(byte[] input) throws CryptoException
    {
        byte[] tempOutput = new byte[cipher.getOutputSize(input.length)];

        // Process the entire input
        int processLen = cipher.processBytes(input, 0, input.length, tempOutput, 0);
        processLen += cipher.doFinal(tempOutput, processLen);

        // Did we fill the entire buffer? Or is there unused space?
        byte[] finalOutput;
        if (processLen < tempOutput.length)
        {
            finalOutput = new byte[processLen];
            System.arraycopy(tempOutput, 0, finalOutput, 0, processLen);
        }
        else
        {
            finalOutput = tempOutput;
        }

        return finalOutput;
    }

    /**
     * Encrypts data of arbitrary size and returns an array of bytes
     * 
     * @param input los bytes a encriptar
     * @return los bytes encriptados
     * @throws CryptoException
     */
    public synchronized byte[] encrypt(byte[] input) throws CryptoException
    {
        if (input == null || input.length == 0)
            return new byte[0];

        cipher.init(true, key);
        return callCipher(input);
    }

    /**
     * Decrypts data of arbitrary size and returns an array of bytes
     * 
     * @param input los bytes a des-encriptar
     * @return los bytes des-encriptados
     * @throws CryptoException
     */
    public synchronized byte[] decrypt(byte[] input) throws CryptoException
    {
        if (input == null || input.length == 0)
            return new byte[0];

        cipher.init(false, key);
        return callCipher(input);
    }
    
    private static final char[] hexChar = {'0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    
    /**
     * 
     * @param bArray los bytes bytes con informacion binaria
     * @return String hexadecimal
     */
    public static String toHexString(byte[] bArray)
    {
		StringBuffer sb = new StringBuffer(bArray.length * 2);
		for (int i = 0; i < bArray.length; i++)
			{
			sb.append(hexChar[(bArray[i] & 0xf0) >>> 4]); // Para los 4 bits altos
			sb.append(hexChar[bArray[i] & 0x0f]); // Para los 4 bits bajos
		}
		
		String hexString = sb.toString(); 
		if(!checkHexChar(hexString))
			System.out.println("ERROR, NO ES HEXADECIMAL"+
				hexString
			+" del String: "+new String(bArray)+
			", BYTES: "+(
				bArray!=null? Arrays.toString(bArray): "nulos"
			));
		
		//Verificar con otro metodo
		String checkString = byteArrayToHexString(bArray);
		if(!hexString.equals(checkString))
			System.out.println("Encr, toHexString()"
				+"No son iguales!!\n"
				+"S1: "+hexString+"\n"
				+"S2: "+checkString
			);
		
		return hexString; 
    }

    /**
     * 
     * @param bArray bytes con informacion binaria
     * @return String hexadecimal
     */
	public static String byteArrayToHexString(byte[] bArray)
	{
	    char[] hexChars = new char[bArray.length * 2];
	    int v;
	    for(int i=0; i<bArray.length; i++){
	        v = bArray[i] & 0xFF;
	        hexChars[i*2] =  hexChar[v >>> 4];
	        hexChars[i*2 + 1] = hexChar[v & 0x0F];
	    }
	    return new String(hexChars);
	}

    /**
     * 
     * @param s String hexadecimal
     * @return los bytes con informacion binaria
     */
    public static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    
    private static boolean checkHexChar(String s)
	{
		char[] chars = s.toCharArray();
		boolean res = true;
		// la marca no se reinicia por caracter
		boolean esHex = false;
		for (char c : chars) {
			for (char cc : hexChar)
				if (c == cc)
				{esHex = true;break;}
			if(!esHex)
				{res=false;break;}
		}
		return res;
	}
    
    /**
     * Convierte un String hexadecimal a un array de bytes
     * @param str cadena de String hexadecimal
     * @return EL array de bytes
     */
    public static byte[] toBinArray(String str)
		throws Exception
	{
		byte [] byteArray=new byte[str.length()/2];
		try{
			for(int i=0;i<str.length()/2;i++)
			{
	            byte high = Byte.parseByte(str.substring(i*2, (i*2+1)), 16);
	            byte low = Byte.parseByte(str.substring(i*2+1, (i*2+2)), 16);
	            byteArray[i] = (byte)(high<<4  | low);
			}
			return byteArray;
		}
		catch(Exception e)
		{
			byte[] byteArray2 = hexStringToByteArray(str);
			System.out.println("BYTE ARRAY"+str+" => "+Arrays.toString(byteArray2)
			
			);
			throw e;
		}
	}
	
    //metodos para facilitar el encriptado
    /**
     * 
     * @param msg String a encriptar
     * @return El mensaje encriptado en String hexadecimal
     * @throws Exception
     */
    public String encryptToHexString(String msg)
		throws Exception
	{
		return toHexString(encrypt(msg.getBytes()));
	}
	
    /**
     * 
     * @param msgENC String hexadecimal con mensaje encriptado
     * @return mensaje des-encriptado en String
     * @throws Exception
     */
	public String decrytFromHexString(String msgENC)
		throws Exception
	{
		byte[] tmp=null;
		try{
			tmp=toBinArray(msgENC);
			tmp=decrypt(tmp);
		}catch(Exception e){
			System.out.println("Encr, decrytFromHexStringString: "+msgENC);
			throw e;
		}
		return new String(tmp,0,tmp.length);	
	}
    
}
