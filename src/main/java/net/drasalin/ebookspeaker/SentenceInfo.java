/*
 * Holds a sentence string with two integers given at construction.
 */
package net.drasalin.ebookspeaker;

public class SentenceInfo{
    String Sentence;
    int S;
    int E;
    public SentenceInfo(String sentence, int s, int e){
        Sentence = sentence;
        S = s;
        E = e;
    }

}
