/*
 * Loads a tab-separated sentiment lexicon once in the constructor into a positivity table, a
 * negativity table and a list of lemmas, then answers score and membership queries from them.
 */
package util.text;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Hashtable;
import java.util.Vector;

// Gets the positivity, negativity, and objectivity score of a term.

public class SentiWordNet {

    private Vector<String> lemmas = new Vector<String>();
    private Hashtable<String, Double> pos = new Hashtable<String, Double>();
    private Hashtable<String, Double> neg = new Hashtable<String, Double>();

    /**
     * Lines are tab-separated. Column 2 is positivity, column 3 negativity and column 4
     * space-separated terms with '#' suffixes. Blank lines are skipped. A read error is printed and
     * thrown.
     */
    public SentiWordNet(String sentiWordFile) {

        try {
            BufferedReader file = new BufferedReader(new FileReader(sentiWordFile));
            String input = file.readLine();
            String[] data;
            double positivity;
            double negativity;
            String[] synsetLemmas;
            String lemma;

            while (input != null) {
                // Lines beginning with '#' are skipped as well as empty ones.
                if (!input.isEmpty() && input.charAt(0) != '#') {
                    data = input.split("\t");

                    positivity = Double.parseDouble(data[2]);
                    negativity = Double.parseDouble(data[3]);
                    synsetLemmas = data[4].split(" ");

                    for (int i = 0; i < synsetLemmas.length; i++) {
                        // Text before the first '#' is the lemma, so good#1 becomes good.
                        lemma = synsetLemmas[i].split("#")[0];
                        // A lemma seen again overwrites its earlier scores, while the list below
                        // keeps every occurrence, so getLemmas can return duplicates.
                        this.pos.put(lemma, positivity);
                        this.neg.put(lemma, negativity);
                        lemmas.add(lemma);
                    }
                }
                input = file.readLine();
            }
            file.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The lemma must be present, as with the other score getters: for an absent one get returns
     * null and unboxing it throws NullPointerException.
     */
    public double getPositivity(String lemma) {

        return this.pos.get(lemma);
    }

    public double getNegativity(String lemma) {

        return this.neg.get(lemma);
    }

    public double getObjetivity(String lemma) {

        // The remainder after both scores, so positivity 0.25 and negativity 0.125 give 0.625.
        return 1 - (this.pos.get(lemma) + this.neg.get(lemma));
    }

    public String[] getLemmas() {
        return this.lemmas.toArray(new String[0]);
    }

    /**
     * Scans the lemma list linearly rather than using the hash tables.
     */
    public boolean containsKey(String lemma) {
        return lemmas.contains(lemma);
    }
}
