package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * This class is responsible for merging output from shards into a single top result.
 * This is a generic implementation using a specified base comparator to compare 2 objects of type <T>. 
 * Objects from each shard are expected to come sorted. 
 * If a from of 2 is specified but a to of 0 has been requested then an empty list is returned.
 *
 * @param <T> The type of objects being compared.
 * @param <C> The type of comparator.
 */
public class MergeHelper<T, C extends Comparator<T>> {
   private EntryComparator comparator;

   /**
    * Constructor.
    * @param baseComparator A comparator for the objects being merged.
    */
   public MergeHelper(C baseComparator) {
      comparator = new EntryComparator(baseComparator);
   }

   /**
    * Perform the merge.
    * @param lists A lit of lists of data.  Each member list for simplicity is assumed to be sorted in ascending order (the earliest first) that is the
    * the comparatos should return < 0 when comparing the first and second member of a list at or very nearly at index 0 and > 0 when comparing a member
    * very nearly the last index. 
    * @param from Position (counted from 1) of the first merged element to be returned.
    * @param to Position (counted from 1) of the last merged element to be returned.
    */
   public List<T> merge(List<List<T>> lists, int from, int to) {

      // no point doing a merge if the caller doesnt need any data....
      if (from > to) {
         // Collections.emptyList() is immutable, so callers must not add to it.
         return Collections.emptyList();
      }

      /*
      Create a priority queue that will sort each entry in the merge stream according to the comparator (in theory date/time when merging time series data).
      Previously it was mentioned that each entry is sorted. The approach used is to take the first entry from each list. Sort them. And add the earliest one to the result.
      Next we skip to the next entry in the list where the element came from and add that into the priority queue and re-sort.
      Continue until either the end is reached or the position to is reached.
       */
      PriorityQueue<Tuple<T, Iterator<T>>> queue = new PriorityQueue<Tuple<T, Iterator<T>>>(Math.max(1, lists.size()), comparator);

      // while creating the queue, ensure we have actual context to work with.
      for (List<T> data : lists) {
         // Null and empty member lists are skipped. The queue's initial capacity is kept at least
         // 1, because PriorityQueue rejects an initial capacity below 1.
         if (data != null) {
            Iterator<T> iter = data.iterator();

            // make sure the sub list has an iterator and there is at least 1 entry.
            if (iter.hasNext()) {
               // Each queue entry keeps its list's iterator, so the next element is pulled from
               // the same source.
               queue.add(new Tuple<T, Iterator<T>>(iter.next(), iter));
            }
         }
      }

      // the real work is done....
      List<T> result = new ArrayList<T>(to - from + 1);
      int counter = 0;
      // Stops after the to-th element or once every list is drained, so fewer than to - from + 1
      // elements may be returned.
      while (counter < to && !queue.isEmpty()) {

         Tuple<T, Iterator<T>> value = queue.poll();
         if (value == null) {
            break; // shouldnt really happen
         }

         // Positions are 1-based and inclusive. With from=3, to=4 the first two polled elements
         // are dropped and the 3rd and 4th are returned.
         if (++counter >= from) {
            result.add(value.first);
         }

         Iterator<T> i = value.second;

         // if the entry has more then add it into the queue for re-prioritization.
         if (i.hasNext()) {
            // Refilling only from the list just consumed keeps at most one entry per list in the
            // queue. The output is globally ordered only if every list is sorted ascending by the
            // comparator.
            queue.add(new Tuple<T, Iterator<T>>(i.next(), i));
         }
      }

      return result;
   }

   /**
    * Comparator that only considers what the base comparator considers.
    */
   private class EntryComparator implements Comparator<Tuple<T, Iterator<T>>> {

      private C comparator;

      public EntryComparator(C comparator) {
         this.comparator = comparator;
      }

      @Override
      public int compare(Tuple<T, Iterator<T>> entry1, Tuple<T, Iterator<T>> entry2) {
         // PriorityQueue is not stable, so equal elements from different lists come out in
         // unspecified order.
         return comparator.compare(entry1.first, entry2.first);
      }
   }

   /**
    * Helper class to associated an object and iterator.
    */
   private static class Tuple<T1, T2> {
      public final T1 first;
      public final T2 second;

      public Tuple(T1 first, T2 second) {
         this.first = first;
         this.second = second;
      }
   }
}
