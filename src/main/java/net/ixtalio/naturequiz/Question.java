/*
 * Plain holder for one quiz question: its id, its text and three options, with toString giving a
 * numbered multi-line listing.
 */
package net.ixtalio.naturequiz;

public class Question {

    public int number;

    public String text;

    public String option1;

    public String option2;

    public String option3;

    public String toString() {
        return "Question " + number + "\n" + text + "\n" + "1. " + option1
                + "\n" + "2. " + option2 + "\n" + "3. " + option3 + "\n\n";
    }

}
