/*
 * Holds search words only as lengths and lowercase CRC32 checksums, plus any number read from
 * them, so names can be matched word by word. Init replaces the search, Clear turns it off by
 * zeroing the word count, and Search tests a name's whitespace-separated words against the stored
 * checksums.
 */
package com.syvitra.tv;

import java.util.zip.CRC32;

public class Sentence {
    int numberWords;
    long []checksums;
    int []lens;
    int number;

    /**
     * Gives 0 to 9 for a one-character digit string, otherwise -1.
     */
    public int FindMatchingInt(String item){
        String[] numbers = new String [] {"0","1","2","3","4","5","6","7","8","9"};

        for(int k=0;k<numbers.length;k++){
            if(item.equals(numbers[k])) return k;
        }
        return -1;
    }

    /**
     * Each word is lowercased and kept as its length and CRC32. number reads each word right to
     * left with place values, and a non-digit resets it to 0: "channel 42" gives 42, "42 news"
     * gives 0, "a5" gives 0.
     */
    void Init(String []arrayWords){
        numberWords=arrayWords.length;
        checksums= new long[arrayWords.length];
        lens=new int [arrayWords.length];
        number=0;

        for(int k=0;k<arrayWords.length;k++){
            int multiplier=1;
            String item=arrayWords[k].toLowerCase();
            int len=item.length();
            for(int l=len;l>0;l--){
                String digit=item.substring(l-1,l);
                int inumber=FindMatchingInt(digit);
                if(inumber<0){
                    number=0;
                    break;
                }
                else{
                    number=number+(inumber*multiplier);
                    multiplier=multiplier*10;
                }
            }
            lens[k]=item.length();
            CRC32 crc=new CRC32();
            crc.update(item.getBytes(),0,item.length());
            checksums[k]=crc.getValue();

        }
    }
    void Clear(){
        numberWords=0;
    }

    boolean searchIsOn(){
        if(numberWords==0)
            return false;
        return true;
    }

    int IsChannelNumber() {
        return number;
    }
    /**
     * A name word matches when its length equals a search word's and its lowercase CRC32 equals
     * that checksum; the length test skips hashing most words, and the first match returns true.
     */
    boolean Search(String name){

       String [] arrayWords=name.split("\\s+");
       for(int k=0;k<arrayWords.length;k++){
           String word=arrayWords[k];
           for(int j=0;j<numberWords;j++){
               if (word.length()==lens[j]) {
                   word = word.toLowerCase();
                   CRC32 crc = new CRC32();
                   crc.update(word.getBytes(),0, word.length());
                   if (crc.getValue() == checksums[j]) {
                       return true;
                   }
               }
           }
       }
        return false;
    }
}
