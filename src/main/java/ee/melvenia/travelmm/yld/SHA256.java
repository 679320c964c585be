/*
 * Reads one line from standard input, hashes its UTF-8 bytes with SHA-256 and prints what
 * bytesToHex returns for the digest. getSHA256Hash catches any exception, prints its trace and
 * returns null, which main then prints.
 */
package ee.melvenia.travelmm.yld;

import java.security.MessageDigest;
import java.util.Scanner;

public class SHA256 {

    private String getSHA256Hash(String data){
        String result = null;
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); //Hash algorithm
            byte[] hash = digest.digest(data.getBytes("UTF-8"));
            return bytesToHex(hash);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    private String bytesToHex(byte[] hash) {
        return "";
    }

    public static void main(String[] args) {
        Scanner input=new Scanner(System.in);
        String data=input.nextLine(); //The string to hash using the SHA-256 algorithm
        SHA256 sha256=new SHA256();
        System.out.println(sha256.getSHA256Hash(data));
    }
}
