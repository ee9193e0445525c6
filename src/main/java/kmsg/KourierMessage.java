/*
 * Turns a flat KMsg into a structured message. parseKMsg copies each tag through KTagFactory, then
 * groups the copies: tags before any meta tag stay on the message, and each meta tag opens a
 * KourierObject that collects the tags after it. The result is a new KourierMessage; this instance
 * keeps only the last call's errors.
 */
package kmsg;

import com.elranix.kmsg.kourier.KourierDictDef;

import java.util.ArrayList;

public class KourierMessage {
 
	KourierErrors mLastErrors; 
	ArrayList<KTag> mTags;
	
	ArrayList<KourierObject> mObjects;
	short mMessageID;
	
	public KourierMessage()
	{
		mMessageID = 0;
		mTags = new ArrayList<KTag>();
		mObjects = new ArrayList<KourierObject>();
		mTags.clear();
		mObjects.clear();
	}
	
	
	 

	 public KourierMessage(short message_id)
	  {
	    mMessageID = message_id;
	    mTags = new ArrayList<KTag>();
	    mObjects = new ArrayList<KourierObject>();
	    mTags.clear();
	    mObjects.clear();
	  }
	
	public short getID()
	{
		return mMessageID; 		
	}
	
	public short getTagCount()
	{
		return (short) mTags.size(); 		
	}
	
	public short getObjectCount()
	{
		return (short) mObjects.size();  		
	}
	
	public ArrayList<KTag> getTags()
	{
		return mTags;  		
	}
	
	public ArrayList<KourierObject> getObjects()
	{
		return mObjects; 		
	}
	
	/**
	 * @param dict_def Kourier Dictionary Definition
	 * @param msg KMsg message
	 * @return the Kourier formatted message if successful otherwise null
	 */
	public KourierMessage parseKMsg(KourierDictDef dict_def, KMsg msg)
	{
		ArrayList<KTag> tag_copies = new ArrayList<KTag>(); // copies of the message's tags
		
		// Drops errors from an earlier call, so a successful parse leaves getLastErrors returning
		// null.
		if (mLastErrors != null) {
		
			mLastErrors = null;
		}
		
		if ((dict_def == null) || (msg == null)) {
			mLastErrors = new KourierErrors();
			mLastErrors.addError(new KErrorNullPointer());
			return null;
		}
		
		KourierMessage kourier_msg;
		KourierObject kourier_object = null;
		kourier_msg = new KourierMessage(msg.getMsgID());
		
		tag_copies.clear();
		// Rewinds the message cursor; the loop then relies on getTag returning null once the tags
		// run out.
		msg.gotoFirst();
		KTag temp_t = msg.getTag();
		while ( temp_t != null) {
			KTagFactory tf = new KTagFactory();
			KTag t = tf.createKTag(temp_t); //create correct tag, based on info
			// Tags whose type the factory does not handle come back null and are skipped.
			if (t != null) {
				tag_copies.add(t);
			}
			temp_t = msg.getTag();
		}
		
		
		
		// a meta tag starts a new object; following tags belong to the last object
		for (int i = 0; i < tag_copies.size(); i++) {
			KTag t = tag_copies.get(i);
			// Only isMeta is used here, and it reads the dictionary passed in.
			Kourier k = new Kourier(dict_def);
			boolean is_meta = k.isMeta(dict_def, t.getTagID());
			
			if (is_meta) {
				// Example: for tags A, M1, B, C, M2, D, where M1 and M2 are meta, the message
				// holds A, object M1 holds B and C, and object M2 holds D.
				kourier_object = new KourierObject(t);
				kourier_msg.addObject(kourier_object);
			} else {
				if (kourier_object == null) {
					kourier_msg.addTag(t);
				} else {
					kourier_object.addTag(t);
				}
			}
		}
		
		return kourier_msg;
	}
	
	
	public KourierErrors getLastErrors() {
		
		return mLastErrors;
	}

	public void addTag(KTag tag) {
				mTags.add(tag);
	}

	public void addObject(KourierObject kourier_object) {
		
		mObjects.add(kourier_object);
	}

	public void clearKTagVect(ArrayList<KTag> v)
	{
	  if (v != null) {
		  
		  v.clear();

	  }
	}
	
}
