/*
 * Plain JUnit tests of Sentence: a channel number is read only from a final word made of digits,
 * and search matches whole words regardless of case while it is on.
 */
package com.syvitra.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SentenceTest {
    @Test
    public void numbersComeFromTheLastWordOfDigits() {
        Sentence sentence = new Sentence();
        sentence.Init(new String[]{"Channel", "42"});
        assertEquals(42, sentence.IsChannelNumber());
        // The digits are not the last word here, so the result is 0.
        sentence.Init(new String[]{"42", "news"});
        assertEquals(0, sentence.IsChannelNumber());
    }

    @Test
    public void searchMatchesWholeWordsIgnoringCaseUntilCleared() {
        Sentence sentence = new Sentence();
        assertFalse(sentence.searchIsOn());
        sentence.Init(new String[]{"NEWS"});
        assertTrue(sentence.searchIsOn());
        assertTrue(sentence.Search("Late news  tonight"));
        // "Newsroom" contains "news" but not as a separate word, so it does not match.
        assertFalse(sentence.Search("Newsroom"));
        sentence.Clear();
        assertFalse(sentence.searchIsOn());
    }
}
