/*
 * Holds a word as an integer number, a string, or both, and compares words by number when both
 * sides have one and by string otherwise.
 */
package util.doc;

public class Word implements Comparable<Word> {

    public Integer wordNo = null;
    public String string = null;

    public Word(int wordNo) {
        this.wordNo = wordNo;
    }

    public Word(String wordString) {
        this.string = wordString;
    }

    public Integer wordNo() {
        return this.wordNo;
    }

    public void setWordNo(int wordNo) {
        this.wordNo = wordNo;
    }

    public String string() {
        if (this.string != null) {
            return this.string;
        } else {
            return null;
        }
    }

    public void setString(String string) {
        this.string = string;
    }

    /**
     * Numbers decide when both words have one, even if their strings differ; strings decide only
     * when a number is missing on either side; a word with neither comparable field equals
     * nothing.
     */
    public boolean equals(Word word) {
        if (this.wordNo != null && word.wordNo() != null) {
            if (this.wordNo.equals(word.wordNo())) {
                return true;
            } else {
                return false;
            }
        } else if (this.string != null && word.string() != null) {
            return this.string.equals(word.string());
        } else {
            return false;
        }
    }

    // assumes natural order of wordInts
    public int compareTo(Word word) {
        assert this.wordNo != null || this.string != null;
        if (this.wordNo != null && word.wordNo() != null) {
            // Difference of the numbers, so 3 against 5 gives -2; the sign, not the size, carries
            // the order.
            return this.wordNo - word.wordNo();
        } else if (this.string != null && word.string() != null) {
            return this.string.compareTo(word.string());
        } else {
            // A word with only a number sorts before a word with only a string.
            return (this.wordNo != null) ? -1 : 1;
        }
    }
}
