/*
 * Orders items so that each comes after all of its dependencies, working in rounds. The first
 * round takes every item with no dependencies; each later round takes every remaining item whose
 * dependencies are all placed, keeping origin order within a round. When a round finds nothing
 * while items remain, those items are reported through UnsatisfiedDependenciesException. E.g. A
 * needing B and B needing nothing gives [B, A].
 */
package ru.alrevia.platform.base.support;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class DependencySorter {

    public static <T> List<T> getSortedList(List<T> origin, DependencyProvider<T> provider) throws Exception{
        List<T> result = new LinkedList<T>();
        // add elements without dependencies first
        result.addAll(origin.stream().filter(obj -> provider.getDependencies(obj).isEmpty()).collect(Collectors.toList()));
        while(result.size()<origin.size()){
            // A dependency missing from origin never enters result, so any item needing it ends up
            // in the exception.
            List<T> nextObjects = origin.stream().filter(obj -> !result.contains(obj)).filter(obj -> result.containsAll(provider.getDependencies(obj))).collect(Collectors.toList());
            if(nextObjects.isEmpty()){
                // remaining objects have cyclic or missing dependencies
                throw new UnsatisfiedDependenciesException(origin.stream().filter(obj -> !result.contains(obj)).collect(Collectors.toList()));
            }
            result.addAll(nextObjects);
        }
        return result;
    }

    public interface DependencyProvider<T>{
        List<T> getDependencies(T item);
    }

    public static class UnsatisfiedDependenciesException extends Exception{
        protected List<Object> objects;
        public UnsatisfiedDependenciesException(List<?> list) {
            super("Contains unsatisfied dependencies");
            // Keeps its own copy of the leftover items.
            objects=new ArrayList<>(list);
        }

        public List<Object> getObjects(){
            return objects;
        }
    }
}
