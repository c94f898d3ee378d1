import com.syrerio.srm.guid.TivGuid;

/**
 * Generates a GUID, writes it to the GUID file, reads it back and prints each return code and the
 * GUID read as 32 hex digits.
 */
public class GuidExample
{
    public static void main(String[] args)
    {
        TivGuid tivGuid = new TivGuid();
        int[] generated = new int[16];
        int[] read = new int[16];
        System.out.println("generateGuid: " + tivGuid.generateGuid(generated));
        System.out.println("writeGuid: " + tivGuid.writeGuid(generated));
        System.out.println("readGuid: " + tivGuid.readGuid(read));
        StringBuilder hex = new StringBuilder();
        for (int value : read) {
            hex.append(String.format("%02x", value));
        }
        System.out.println("GUID: " + hex);
    }
}
