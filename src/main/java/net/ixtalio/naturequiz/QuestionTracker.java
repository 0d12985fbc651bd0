/*
 * Records which of 1000 questions have been answered, plus the highest round reached, in static
 * state shared by the whole app. pickUnanswered draws random question indices, preferring
 * unanswered ones. save and load persist the state under the storage key quizdb through
 * toByteArray and fromByteArray.
 */
package net.ixtalio.naturequiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import net.ixtalio.api.Storage;

public class QuestionTracker
{
	private static int highestRound = 0;
	private static boolean[] answered = new boolean[1000];
	private static Random random = new Random();
	/**
	 * Cached count of true entries in answered; -1 means it is recounted on the next
	 * getAnsweredCount call.
	 */
	private static int answeredCount = -1;

	public QuestionTracker() {
	}
	 public static void init() {
	 	for (int i = 0 ; i < answered.length ; i++) {
	 		answered[i] = false;
	 	}
	 }

	 public static int getTotal() {
	 	return answered.length;
	 }

	 public static int getAnsweredCount() {
	 	if (answeredCount == -1) {
	 		answeredCount = 0;
		 	for (int i = 0 ; i < answered.length ; i++) {
		 		if (answered[i]) ++answeredCount;
		 	}
	 	}
	 	return answeredCount;
	 }

	 public static void reset() {
	 	for (int i = 0 ; i < answered.length ; i++) {
	 		answered[i] = false;
	 	}
 		highestRound = 0;
 		answeredCount = 0;
	 }

	 public static void markAnswered(int index) {
	 	answered[index] = true;
 		// Drops the cached count so the next getAnsweredCount recounts.
 		answeredCount = -1;
	 }

	 public static void setHighestRound(int round) {
	 	highestRound = round;
	 }

	 public static int getHighestRound() {
	 	return highestRound;
	 }

	 /**
	  * Returns number distinct indices, with unanswered ones first. Example: with 998 answered and
	  * number 5, both unanswered indices are picked, remaining becomes 3, and three answered
	  * indices fill slots 2 to 4.
	  */
	 public static int[] pickUnanswered(int number) {
 		int[] picked = new int[number];
 		Vector unanswered = new Vector();
 		for (int i = 0 ; i < answered.length ; i++) {
 			if (! answered[i]) {
 				unanswered.addElement(new Integer(i));
 			}
 		}
 		int remaining = 0;
 		for (int i = 0 ; i < number ; i++) {
 			if (unanswered.size() > 0) {
 				int index = nextRandom(unanswered.size());
 				picked[i] = ((Integer)unanswered.elementAt(index)).intValue();
 				unanswered.removeElementAt(index);
 			} else {
 				remaining = number - i;
 				break;
 			}
 		}
 		 // The unanswered vector is empty at this point, so it is refilled with answered indices
 		 // only and no index repeats within the result.
 		 if (remaining > 0)
 		 {
 		 	for (int i = 0 ; i < answered.length ; i++)
 		 	{
 		 		if (answered[i])
 		 		{
 		 			unanswered.addElement(new Integer(i));
 		 		}
 		 	}
 		 	for (int i = (number - remaining) ; i < number ; i++)
 		 	{
 		 		if (unanswered.size() > 0)
 		 		{
 		 			int index = nextRandom(unanswered.size());
 		 			picked[i] = ((Integer)unanswered.elementAt(index)).intValue();
 		 			unanswered.removeElementAt(index);
 		 		}
 		 		else
 		 		{
 		 			// Reached only when number exceeds 1000; slots left unfilled keep the value 0.
 		 			System.out.println("Oh dear, seems we've got into some kind of problem");
 		 			break;
 		 		}
 		 	}
 		 }
 		return picked;
 	}

	public static void save()
	{
		try {
			Storage.write(toByteArray(), "quizdb");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void load()
	{
		try {
			if (Storage.exists("quizdb")) {
				fromByteArray(Storage.read("quizdb"));
			}
		} catch (Exception e) {
		}
	}

 	/**
 	 * The layout is 1000 one-byte booleans followed by a four-byte int, 1004 bytes in all, which
 	 * fromByteArray reads back in the same order.
 	 */
 	public static byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0 ; i < 1000 ; i++) {
				dos.writeBoolean(answered[i]);
			}
			dos.writeInt(highestRound);
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	public static void fromByteArray(byte[] ba) {
		if (ba == null) return;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ba));
		try {
			// A fresh array is made first, so if the data runs short the caught exception leaves
			// the unread entries false and highestRound unchanged.
			answered = new boolean[1000];
			for (int i = 0 ; i < 1000 ; i++) {
				answered[i] = dis.readBoolean();
			}
			highestRound = dis.readInt();
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}

	public static int nextRandom(int max)
	{
		if (random == null) random = new Random();
		// nextInt may be negative, so the remainder lies between -(max-1) and max-1, and its
		// absolute value falls in 0 to max-1.
		return Math.abs(random.nextInt() % max);
	}
}
