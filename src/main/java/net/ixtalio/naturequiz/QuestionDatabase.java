/*
 * Keeps the questions for the current round in static state. setOrder takes the ids to play, keeps
 * them in play order plus a sorted copy, and marks the data stale. load then makes one pass over
 * the /qa.txt resource, where every four lines form one question whose id is its zero-based
 * position in the file, and stores only the wanted questions in a hashtable. get and idAt look
 * questions up by play position. save and restore persist both id arrays, so load can rebuild the
 * round after a restart.
 */
package net.ixtalio.naturequiz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import net.ixtalio.api.Storage;

public class QuestionDatabase {

    /**
     * Questions read by load, keyed by Integer id.
     */
    private static Hashtable questionsById;

    /**
     * Ids in play order, as passed to setOrder; get and idAt index this array.
     */
    private static int[] ids;

    /**
     * The same ids in ascending order, so load can match them in one forward pass over the file.
     */
    private static int[] sortedIds;

    /**
     * False after setOrder or fromByteArray until load runs.
     */
    private static boolean loaded = false;

    public static void setOrder(int[] ids) {

        QuestionDatabase.ids = new int[ids.length];

        String unsorted = "Unsorted: ";

        QuestionDatabase.sortedIds = new int[QuestionDatabase.ids.length];

        for (int i = 0; i < sortedIds.length; i++) {

            QuestionDatabase.ids[i] = ids[i];
            QuestionDatabase.sortedIds[i] = ids[i];

            unsorted += ids[i] + "  ";

        }

        System.out.println(unsorted);

        // Sorting lets load find each target id in file order without rewinding.
        quickSort(sortedIds, 0, sortedIds.length - 1);

        String sorted = "Sorted: ";

        for (int i = 0; i < sortedIds.length; i++) {

            sorted += sortedIds[i] + "  ";

        }

        System.out.println(sorted);

        loaded = false;

    }

    public static void load() {

        // Initialise hashtable

        if (questionsById == null) {
            questionsById = new Hashtable();
        } else {
            questionsById.clear();
        }

        try {

            InputStream in = null;

            char[] buffer = new char[1024];
            int chars = 0;
            int c;
            int i = 0;
            int j = 0;
            int currentId = 0;
            // Throws when sortedIds is empty or unset; the catch below still leaves loaded true.
            int targetId = sortedIds[j];

            Question question = new Question();

            if ((in = question.getClass().getResourceAsStream("/qa.txt")) != 
                    null) {

                // Store in set order as we go along

                while ((c = in.read()) != -1) {

                    // Carriage returns are dropped, so CRLF files parse the same as LF files.
                    if ((char) c == '\r') {
                        continue;
                    }

                    // A line ends only at '\n', so the last option of the final question is kept
                    // only if a newline follows it.
                    if ((char) c == '\n') {

                        // Only keep the qualifying lines

                        if (currentId == targetId) {

                            // i is the line's place in its four-line block: 0 is the question
                            // text, then options 1 to 3.
                            if (i == 0) {
                                question.text = new String(buffer, 0, chars);
                            } else if (i == 1) {
                                question.option1 = new String(buffer, 0, chars);
                            } else if (i == 2) {
                                question.option2 = new String(buffer, 0, chars);
                            } else if (i == 3) {
                                question.option3 = new String(buffer, 0, chars);
                            }

                        }

                        chars = 0;

                        // If this is the end of a question

                        if (i == 3) {

                            // When a wanted question completes, store it and move to the next
                            // target id. A repeated id in sortedIds is never matched again,
                            // because currentId has already passed it, and every later id is then
                            // skipped too.
                            if (currentId == targetId) {

                                question.number = currentId;
                                questionsById.put(new Integer(currentId),
                                        question);

                                question = new Question();

                                // Stops reading once the last target is stored, skipping the rest
                                // of the file.
                                if (j == (sortedIds.length - 1)) {
                                    break;
                                } else {
                                    j++;
                                    targetId = sortedIds[j];
                                }

                            }

                            i = 0;
                            // Ids count four-line blocks, so the third block in the file is id 2.
                            currentId++;

                            continue;

                        }

                        i++;
                        continue;

                    }

                    // A line longer than 1024 chars overflows the buffer; the exception is caught
                    // below and reading stops there.
                    buffer[chars++] = (char) c;

                }

                in.close();

            } // end if

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Set even when reading failed, so isLoaded reports that a load was attempted, not that it
        // succeeded.
        loaded = true;

    }

    public static boolean isLoaded() {

        return loaded;

    }

    public static int size() {
        // Counts stored questions, which may be fewer than the ids set; load must have run first.
        return questionsById.size();
    }

    /**
     * Looks up the id at a play position; an id missing from the hashtable gives an empty Question
     * with null texts and number 0.
     */
    public static Question get(int index) {

        int id = ids[index];

        Question q = (Question) questionsById.get(new Integer(id));

        if (q != null)
            return q;

        else
            return new Question();

    }

    public static int idAt(int index) {

        return ids[index];

    }

    public static void save() {

        try {
            Storage.write(QuestionDatabase
                    .toByteArray(), "questionsdb");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void restore() {

        try {

            // Storage errors are ignored, leaving the arrays as they were or partly filled by
            // fromByteArray.
            if (Storage.exists("questionsdb")) {
                QuestionDatabase.fromByteArray(Storage
                        .read("questionsdb"));
            }

        } catch (Exception e) {

        }

    }

    public static byte[] toByteArray() {

        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(temp);

        // With no order set there is nothing to write, and null is returned.
        if (QuestionDatabase.ids == null) {
            return null;
        }

        try {

            // Layout: the count, then each play-order id followed by the sorted id at the same
            // index.
            out.writeInt(QuestionDatabase.ids.length);

            for (int i = 0; i < QuestionDatabase.ids.length; i++) {
                out.writeInt(QuestionDatabase.ids[i]);
                out.writeInt(QuestionDatabase.sortedIds[i]);
            }

        } catch (Exception e) {

            System.out.println(e.toString());
            e.printStackTrace();

        }

        return temp.toByteArray();

    }

    public static void fromByteArray(byte[] data) {

        if (data == null) {
            return;
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        try {

            // Restored ids still need load before any questions are available.
            QuestionDatabase.loaded = false;

            int count = in.readInt();

            // The arrays are replaced before reading, so a truncated record leaves trailing zeros.
            QuestionDatabase.ids = new int[count];
            QuestionDatabase.sortedIds = new int[count];

            for (int i = 0; i < QuestionDatabase.ids.length; i++) {
                QuestionDatabase.ids[i] = in.readInt();
                QuestionDatabase.sortedIds[i] = in.readInt();
            }

        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }

    }

    /**
     * In-place quicksort of values[l..r] inclusive, pivoting on the middle element. For example,
     * [3,1,2] with pivot 1 swaps to [1,3,2], then the call on [3,2] gives [1,2,3].
     */
    public static void quickSort(int values[], int l, int r) {
        int lo = l;
        int hi = r;
        if (lo >= r) {
            return;
        }
        int mid = values[(lo + hi) / 2];
        while (lo < hi) {
            while (lo < hi && values[lo] < mid) {
                lo++;
            }
            while (lo < hi && values[hi] > mid) {
                hi--;
            }
            if (lo < hi) {
                int t = values[lo];
                values[lo] = values[hi];
                values[hi] = t;
                lo++;
                hi--;
            }
        }
        // Put the crossed indexes back in order so that lo is the lower split point.
        if (hi < lo) {
            int t = hi;
            hi = lo;
            lo = t;
        }
        quickSort(values, l, lo);
        // Starting one later when lo equals l stops this call from covering the whole l..r range
        // again.
        quickSort(values, lo == l ? lo + 1 : lo, r);
    }

}
