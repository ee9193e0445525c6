/*
 * Adds the powers of two from 2 to 1024 to a KList, calls reset, then pulls and prints each item
 * until the list reports empty.
 */
package kmsg;

public class TestList {
	
	public static void main(String[] args){
		
		KList list = new KList();
		
		for (int i = 2; i <= 1024; i*=2) 
		{
			list.add(i);
		}
		
		list.reset();
		
		while (! list.empty()) 
		{
			int j = (Integer) list.pull();
			System.out.print(j + " ");
		}
		
		System.out.println("");
	}
}
