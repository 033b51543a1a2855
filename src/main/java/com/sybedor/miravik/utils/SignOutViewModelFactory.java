/*
 * Pairs keys and values in two parallel lists, and addIfAbsent refuses duplicate keys so each
 * key's index matches its value's index.
 */
package com.sybedor.miravik.utils;

import java.util.ArrayList;
import java.util.List;

public class SignOutViewModelFactory {

    private List keys = new ArrayList();
    private List values = new ArrayList();

    public Object getValue(Object key){
        // An absent key gives index -1, and values.get then throws.
        int index = keys.indexOf(key);
        return values.get(index);
    }

    public boolean isEmpty(){
        return keys.isEmpty();
    }

    public List getKeys(){
        return keys;
    }

    public boolean addIfAbsent(Object key, Object value){

        if(keys.contains(key)){
            return false;
        }

        keys.add(key);
        values.add(value);

        return true;

    }

}
