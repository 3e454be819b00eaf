/*
 * Static helpers for paths, identifiers, padding, stream-to-file copying and map conversion. Path
 * is a mutable builder: construct and append split text on its separator and keep trimmed,
 * non-blank pieces in a list, which relational, absolute and pathHierarchy join back together.
 * isValid (not null and not blank) is the shared test used by Path, getValid and other classes.
 * Identifiers come in two forms, a 32-character lowercase "uid" without dashes and a dashed
 * uppercase "guid", and uid2guid and guid2uid convert between them.
 */
package ru.alrevia.platform.base.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonUtils {

    public static final String GUID_0 = "00000000-0000-0000-0000-000000000000";
    public static final String GUID_f = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    public static final String NULL_GUID_ = "00000000-0000-0000-0000-000000000000";
    public static final String PACKET_TYPE_PARAM_NAME = "packetType";


    //============ Path ===================================================================================
    public static class Path {
        public static final String DEFAULT_SEPARATOR = "/";
        /**
         * Used both to split incoming fragments and to join stored ones; changing it later does
         * not re-split fragments already stored.
         */
        protected String separator = DEFAULT_SEPARATOR;
        /**
         * Ordered path segments, each trimmed and non-blank.
         */
        protected List<String> data = new ArrayList<String>();

        public static Path create(){
            return new Path();
        }

        public static boolean isAbsolute(String path){
            return isAbsolute(path, DEFAULT_SEPARATOR);
        }

        /**
         * Leading whitespace is trimmed first, so "  /a" counts as absolute; null or blank input
         * gives false.
         */
        public static boolean isAbsolute(String path, String separator){
            if(!isValid(path)) return false;
            return path.trim().startsWith(separator);
        }


        public Path separator(String newSeparator){
            if(newSeparator!=null)
                this.separator=newSeparator;
            return this;
        }

        /**
         * Replaces the current segments rather than adding to them.
         */
        public Path construct(String... fragments){
            data.clear();
            return append(fragments);
        }

        public Path append(String... fragments){
            if(fragments==null)
                return this;
            for(int i=0; i<fragments.length; i++){
                String string=fragments[i];
                if (isValid(string)) {
                    // StringUtils.split treats every character of the separator as a delimiter and
                    // drops empty tokens, so "/a//b/" yields [a, b].
                    String[] splitted = StringUtils.split(string, separator);
                    for (int j=0; j<splitted.length; j++){
                        String string2 = splitted[j];
                        // Tokens made only of whitespace, such as " " between two separators, are
                        // skipped; the rest are stored trimmed.
                        if (isValid(string2) && isValid(string2.trim()))
                            data.add(string2.trim());
                    }
                }
            }
            return this;
        }


        /**
         * No leading separator; with no segments this is "" and absolute() returns the separator
         * alone.
         */
        public String relational(){
            return StringUtils.join(data, separator);
        }

        public String absolute(){
            return separator + relational();
        }

        /**
         * Iterates the live segment list, so remove() through this iterator changes the path.
         */
        public Iterator<String> fragmentsIterator(){
            return data.iterator();
        }

        public ListIterator<String> fragmentsListIterator(){
            return data.listIterator();
        }

        public List<String> pathHierarchy() {
            return pathHierarchy(true);
        }

        /**
         * Each entry is the previous entry plus separator plus the next segment, e.g. segments [a,
         * b, c] with "/" give ["/a", "/a/b", "/a/b/c"], or ["a", "a/b", "a/b/c"] when absolute is
         * false.
         */
        public List<String> pathHierarchy(boolean absolute){
            List<String> result = new ArrayList<String>();
            if(data.isEmpty()) return result;
            result.add((absolute ?separator :"")+data.get(0));
            for(int i=1; i<data.size(); i++){
                result.add(result.get(i-1)+separator+data.get(i));
            }
            return result;
        }

        /**
         * Walks the absolute prefixes from pathHierarchy, not the raw segments.
         */
        public Iterator<String> iterator(){
            return pathHierarchy().iterator();
        }

        public ListIterator<String> listIterator(){
            return pathHierarchy().listIterator();
        }
    }
    //============ UUID ==================================================================================

    public static String getUUID(){
        // 32 lowercase hex characters with the dashes removed.
        return UUID.randomUUID().toString().toLowerCase().replace("-", "");
    }

    public static String getUUID(char c){
        // 32 copies of c, e.g. '0' gives a uid of all zeros.
        return StringUtils.leftPad("", 32, c);
    }

    /**
     * Random GUID in upper case.
     * @return string uuid
     */
    public static String getGUID(){
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static String getGUID(char c) {
        // E.g. 'f' gives 32 f's, which uid2guid turns into the same text as GUID_f.
        return uid2guid(StringUtils.leftPad("", 32, c));
    }

    /**
     * convert uid to guid, (.{8})(.{4})(.{4})(.{4})(.{8}) -> $1-$2-$3-$4-$5, ToUpperCase()
     */
    public static String uid2guid(String uid){
        // The groups cover only 28 characters; for a 32-character uid the last 4 stay attached
        // after the fifth group, giving the 8-4-4-4-12 layout. Input shorter than 28 characters
        // does not match and is only uppercased.
        return uid.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{8})", "$1-$2-$3-$4-$5").toUpperCase();
    }

    /**
     * convert guid to uid (guid.lowercase().replace("-", "")
     */
    public static String guid2uid(String guid){
        return guid.toLowerCase().replace("-", "");
    }

    public static boolean isValid(String s){
        // Null, empty and whitespace-only strings are all invalid.
        if(s==null) return false;
        return s.trim().length()>0;
    }

    public static String getValid(String s, String def){
        // Returns s untrimmed when it is valid.
        return isValid(s)? s: def;
    }

    public static String padLeft(String data, int length){
        return padLeft(data, length, Character.valueOf(' '));
    }

    public static String padRight(String data, int length){
        return padRight(data, length, Character.valueOf(' '));
    }

    public static String padBoth(String data, int length){
        return padBoth(data, length, Character.valueOf(' '));
    }

    public static String padLeft(String data, int length, Character c){
        // Null is treated as ""; data already at or over length is returned unchanged.
        String val = data;
        if (data == null) val = "";
        while (val.length() < length) val = c + val;
        return val;
    }

    public static String padRight(String data, int length, Character c){
        String val = data;
        if (data == null) val = "";
        while (val.length() < length) val += c;
        return val;
    }

    public static String padBoth(String data, int length, Character c){
        String val = data;
        if (data == null) val = "";
        boolean left = true;
        // Starts on the left and alternates, so an odd shortfall puts the extra character on the
        // left: "ab" padded to 5 becomes "  ab ".
        while (val.length() < length){
            if (left) {val = c + val;} else {val += c;}
            left = ! left;
        }
        return val;
    }

    public static void stream2file(InputStream input, String file) throws Exception {
        File f = new File(file);
        // Creates or overwrites the file; IOUtils.copy leaves the input stream open for the
        // caller.
        try (FileOutputStream output = new FileOutputStream(f)) {
            IOUtils.copy(input, output);
        }
    }

    /**
     * Keys already in sink are overwritten; sink is returned for chaining.
     */
    public static <K, V> Map<K, V> addDictionaryToMap(Dictionary<K, V> source, Map<K, V> sink){
        Enumeration<K> keys = source.keys();
        while(keys.hasMoreElements()){
            K key=keys.nextElement();
            sink.put(key, source.get(key));
        }
        return sink;
    }

    public static <K, V> Map<K, V> getDictionaryAsMap(Dictionary<K, V> source){
        // HashMap does not keep the dictionary's enumeration order.
        Map<K, V> result = new HashMap<K, V>();
        addDictionaryToMap(source, result);
        return result;
    }

    public static <V> Map<String, V> prefixMap(Map<String, V> map, String prefix){
        // LinkedHashMap keeps the source's iteration order; e.g. {"a": 1} with prefix "x." gives
        // {"x.a": 1}.
        Map<String, V> result = new LinkedHashMap<String, V>();
        for(Map.Entry<String, V> entry: map.entrySet()){
            result.put(String.format("%s%s",prefix, entry.getKey()), entry.getValue());
        }
        return result;
    }

}
