/*
 * Creates five tags with ids 3 to 7 and different value types. Each tag is packed into a fresh
 * Buffer via getTag, and the returned length and the buffer's contents are printed.
 */
package kmsg;

public class TestTag {
	public static void main(String args[]) {
		KTag[] tags = new KTag[5];
		KTagFactory ktf = new KTagFactory();
		
		tags[0] = ktf.createKTag(3);
		tags[1] = ktf.createKTag(4, "Hello!");
		tags[2] = ktf.createKTag(5, 320000l);
		tags[3] = ktf.createKTag(6, 1600);
		tags[4] = ktf.createKTag(7, (short)80);
		
		for(int i=0;i<5;i++)
		{
			Buffer b = new Buffer();
			// The returned length bounds the loop over b.
			int len = tags[i].getTag(b, 1024);
			System.out.println("Tag " + i + ":\n\tLength: " + len + "\n\tContent: ");
			for(int j=0;j<len;j++)
			{
				System.out.print(" " + b.Get(j));
			}
			System.out.println("");
		}
		System.out.println("Hello, World");
	}
}
