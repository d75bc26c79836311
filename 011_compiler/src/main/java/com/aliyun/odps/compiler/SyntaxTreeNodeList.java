/*
 * Keeps an ordered list of syntax tree nodes that is itself a node, so an element's index in the
 * list is its child index. Changes to the list structure go through add(int), addAll(int, …) or
 * remove(int), which call renumber to keep each element's parent and childId matching its
 * position. set stores replaceChild's result instead. The inner view sends iterator, list-iterator
 * and sub-list edits back through these same methods. EMPTY is one shared instance whose insertion
 * and replacement methods throw.
 */
package com.aliyun.odps.compiler;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list of nodes that is itself a node: element i is child i, so an element can replace itself.
 */
public class SyntaxTreeNodeList<E extends SyntaxTreeNode> extends SyntaxTreeNode
    implements List<E>, RandomAccess {

  /**
   * add(E) reaches the overridden add(int, …) and addAll(Collection) reaches addAll(int, …), so
   * every way of adding to this shared list throws UnsupportedOperationException.
   */
  @SuppressWarnings("rawtypes")
  public static final SyntaxTreeNodeList EMPTY = new SyntaxTreeNodeList(0) {
    @Override
    public void add(int index, SyntaxTreeNode element) {
      throw new UnsupportedOperationException();
    }

    @Override
    public SyntaxTreeNode set(int index, SyntaxTreeNode element) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(int index, Collection c) {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * Backing storage; element i here is child i of this node, and renumber keeps each element's
   * childId equal to i.
   */
  private final ArrayList<E> elements;
  /**
   * An AbstractList whose set, add and remove call back into this class. Edits made through its
   * iterators or sub-lists therefore still renumber the children. So do removeAll and retainAll,
   * which remove through an iterator.
   */
  private final List<E> view = new AbstractList<E>() {
    @Override
    public E get(int index) {
      return elements.get(index);
    }

    @Override
    public int size() {
      return elements.size();
    }

    @Override
    public E set(int index, E element) {
      return SyntaxTreeNodeList.this.set(index, element);
    }

    @Override
    public void add(int index, E element) {
      SyntaxTreeNodeList.this.add(index, element);
    }

    @Override
    public E remove(int index) {
      return SyntaxTreeNodeList.this.remove(index);
    }
  };

  /**
   * Always returns the one shared EMPTY instance, through an unchecked cast, whatever element type
   * the caller asks for.
   */
  @SuppressWarnings("unchecked")
  public static <T extends SyntaxTreeNode> SyntaxTreeNodeList<T> emptyList() {
    return EMPTY;
  }

  public SyntaxTreeNodeList() {
    this(10);
  }

  public SyntaxTreeNodeList(int capacity) {
    super(null);
    elements = new ArrayList<E>(capacity);
  }

  /**
   * Sizes the backing list to the collection, then appends through addAll so each element gets
   * this list as parent and its index as childId.
   */
  public SyntaxTreeNodeList(Collection<? extends E> nodes) {
    this(nodes.size());
    addAll(nodes);
  }

  @SafeVarargs
  public SyntaxTreeNodeList(E... nodes) {
    this(Arrays.asList(nodes));
  }

  /**
   * pt is assigned after addAll, so it overrides any pt that renumber copied from the first
   * element.
   */
  public SyntaxTreeNodeList(ParseTreeInfo pt, Collection<? extends E> nodes) {
    this(nodes);
    this.pt = pt;
  }

  @Override
  @SuppressWarnings("unchecked")
  void setChild(int id, SyntaxTreeNode child) {
    // The slot receives whatever replaceChild returns, not necessarily the given child.
    elements.set(id, replaceChild(id, elements.get(id), child));
  }

  /**
   * Re-links elements from index from to the end, because an insertion or removal shifts every
   * later index. For example, removing index 1 from four elements moves the old 2 and 3 to 1 and
   * 2, and they get childId 1 and 2. Null elements are skipped, and a list with no pt yet takes
   * the first element's.
   */
  private void renumber(int from) {
    for (int i = from; i < elements.size(); i++) {
      E e = elements.get(i);
      if (e != null) {
        e.parent = this;
        e.childId = i;
      }
    }
    if (pt == null && !elements.isEmpty() && elements.get(0) != null) {
      pt = elements.get(0).pt;
    }
  }

  /**
   * Replaces element id by the given nodes, keeping their order.
   */
  @SuppressWarnings("unchecked")
  void replace(int id, List<? extends SyntaxTreeNode> nodes) {
    // Detaches the old element before it leaves the list; replaceChild's result is not stored. For
    // example, replacing index 1 of [a, b, c] by [x, y] gives [a, x, y, c], and renumber gives x,
    // y and c the childIds 1, 2 and 3.
    replaceChild(id, elements.get(id), null);
    elements.remove(id);
    elements.addAll(id, (List<E>) nodes);
    renumber(id);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public int size() {
    return elements.size();
  }

  @Override
  public boolean isEmpty() {
    return elements.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    return elements.contains(o);
  }

  @Override
  public java.util.Iterator<E> iterator() {
    return view.iterator();
  }

  @Override
  public Object[] toArray() {
    return elements.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return elements.toArray(a);
  }

  @Override
  public boolean add(E e) {
    add(elements.size(), e);
    return true;
  }

  @Override
  public boolean remove(Object o) {
    // Uses equals to find the first match only, then removes it through remove(int) so the later
    // elements are renumbered.
    int i = elements.indexOf(o);
    if (i < 0) {
      return false;
    }
    remove(i);
    return true;
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return elements.containsAll(c);
  }

  @Override
  public boolean addAll(Collection<? extends E> c) {
    return addAll(elements.size(), c);
  }

  @Override
  public boolean addAll(int index, Collection<? extends E> c) {
    elements.addAll(index, c);
    renumber(index);
    // Returns true exactly when c had elements; the backing list's own result is not used.
    return !c.isEmpty();
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return view.removeAll(c);
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    return view.retainAll(c);
  }

  @Override
  public void clear() {
    // Detaches every element through replaceChild before emptying the backing list; no renumber is
    // needed since nothing remains.
    for (int i = 0; i < elements.size(); i++) {
      replaceChild(i, elements.get(i), null);
    }
    elements.clear();
  }

  @Override
  public E get(int index) {
    return elements.get(index);
  }

  @Override
  public E set(int index, E element) {
    // Returns the element that was there. No renumber runs because no index moves.
    E old = elements.get(index);
    elements.set(index, replaceChild(index, old, element));
    return old;
  }

  @Override
  public void add(int index, E element) {
    // Unlike set, insertion does not call replaceChild; renumber links the new element and shifts
    // the childIds of those after it.
    elements.add(index, element);
    renumber(index);
  }

  @Override
  public E remove(int index) {
    // Order matters: the element leaves the backing list first, is then detached at its old index,
    // and only then are its followers renumbered.
    E old = elements.remove(index);
    replaceChild(index, old, null);
    renumber(index);
    return old;
  }

  @Override
  public int indexOf(Object o) {
    return elements.indexOf(o);
  }

  @Override
  public int lastIndexOf(Object o) {
    return elements.lastIndexOf(o);
  }

  @Override
  public java.util.ListIterator<E> listIterator() {
    return view.listIterator();
  }

  @Override
  public java.util.ListIterator<E> listIterator(int index) {
    return view.listIterator(index);
  }

  @Override
  public List<E> subList(int fromIndex, int toIndex) {
    return view.subList(fromIndex, toIndex);
  }

  @Override
  public boolean equals(Object o) {
    // Equal only to another SyntaxTreeNodeList with equal elements in the same order; hashCode
    // uses the same backing list, so the two agree.
    return o instanceof SyntaxTreeNodeList && elements.equals(((SyntaxTreeNodeList<?>) o).elements);
  }

  @Override
  public int hashCode() {
    return elements.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    appendList(buf, elements, ", ");
    return buf.toString();
  }
}
