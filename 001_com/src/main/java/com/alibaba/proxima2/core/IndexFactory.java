/*
 * Binds, through JavaCPP, a native factory in the aitheta2 namespace that makes index components
 * by name. Each component kind has the same set of static calls: Create returns a new component as
 * a shared pointer, Has returns a native bool, and All returns a StringVector of names. Every
 * Create and Has comes in a String form and a BytePointer form. The static calls need no instance;
 * the constructors and pointer helpers exist only because the class extends Pointer.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexFactory extends Pointer {
    static { Loader.load(); }
    /** Default native constructor. */
    public IndexFactory() { super((Pointer)null); allocate(); }
    /** Native array allocator. Access with {@link Pointer#position(long)}. */
    public IndexFactory(long size) { super((Pointer)null); allocateArray(size); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexFactory(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);
    /**
     * Narrows the return type so calls can be chained on an IndexFactory; only the Java position
     * field changes.
     */
    @Override public IndexFactory position(long position) {
        return (IndexFactory)super.position(position);
    }
    /**
     * Copies the reference into a new wrapper before offsetAddress moves it by i elements, so this
     * object keeps its own address and position.
     */
    @Override public IndexFactory getPointer(long i) {
        return new IndexFactory(this).offsetAddress(i);
    }

    /**
     * The result wraps a native shared pointer, so the measure stays alive while the Java wrapper
     * still holds its copy; the String overload is converted to a std::string for the call.
     */
    public static native @SharedPtr IndexMeasure CreateMeasure(@StdString BytePointer name);
    public static native @SharedPtr IndexMeasure CreateMeasure(@StdString String name);
    /**
     * The native bool is cast to a Java boolean, and the name is passed the same way as for
     * CreateMeasure.
     */
    public static native @Cast("bool") boolean HasMeasure(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasMeasure(@StdString String name);
    /**
     * Returned by value, so the StringVector is a separate native copy held by the returned
     * wrapper, not a view of the factory's own storage.
     */
    public static native @ByVal StringVector AllMeasures();
    public static native @SharedPtr IndexLogger CreateLogger(@StdString BytePointer name);
    public static native @SharedPtr IndexLogger CreateLogger(@StdString String name);
    public static native @Cast("bool") boolean HasLogger(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasLogger(@StdString String name);
    public static native @ByVal StringVector AllLoggers();
    public static native @SharedPtr IndexDumper CreateDumper(@StdString BytePointer name);
    public static native @SharedPtr IndexDumper CreateDumper(@StdString String name);
    public static native @Cast("bool") boolean HasDumper(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasDumper(@StdString String name);
    public static native @ByVal StringVector AllDumpers();
    /**
     * Unlike most Create calls here, this one also carries ByVal, so the native side returns the
     * shared pointer object itself by value; CreateCloset and CreateImmutableCloset are declared
     * the same way.
     */
    public static native @ByVal @SharedPtr IndexContainer CreateContainer(@StdString BytePointer name);
    public static native @ByVal @SharedPtr IndexContainer CreateContainer(@StdString String name);
    public static native @Cast("bool") boolean HasContainer(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasContainer(@StdString String name);
    public static native @ByVal StringVector AllContainers();
    /**
     * Every kind from here down to the immutable closet repeats the same five declarations: Create
     * and Has with String and BytePointer overloads, then one All.
     */
    public static native @SharedPtr IndexStorage CreateStorage(@StdString BytePointer name);
    public static native @SharedPtr IndexStorage CreateStorage(@StdString String name);
    public static native @Cast("bool") boolean HasStorage(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasStorage(@StdString String name);
    public static native @ByVal StringVector AllStorages();
    public static native @SharedPtr IndexConverter CreateConverter(@StdString BytePointer name);
    public static native @SharedPtr IndexConverter CreateConverter(@StdString String name);
    public static native @Cast("bool") boolean HasConverter(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasConverter(@StdString String name);
    public static native @ByVal StringVector AllConverters();
    public static native @SharedPtr IndexReformer CreateReformer(@StdString BytePointer name);
    public static native @SharedPtr IndexReformer CreateReformer(@StdString String name);
    public static native @Cast("bool") boolean HasReformer(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasReformer(@StdString String name);
    public static native @ByVal StringVector AllReformers();
    public static native @SharedPtr IndexTrainer CreateTrainer(@StdString BytePointer name);
    public static native @SharedPtr IndexTrainer CreateTrainer(@StdString String name);
    public static native @Cast("bool") boolean HasTrainer(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasTrainer(@StdString String name);
    public static native @ByVal StringVector AllTrainers();
    public static native @SharedPtr IndexBuilder CreateBuilder(@StdString BytePointer name);
    public static native @SharedPtr IndexBuilder CreateBuilder(@StdString String name);
    public static native @Cast("bool") boolean HasBuilder(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasBuilder(@StdString String name);
    public static native @ByVal StringVector AllBuilders();
    public static native @SharedPtr IndexReducer CreateReducer(@StdString BytePointer name);
    public static native @SharedPtr IndexReducer CreateReducer(@StdString String name);
    public static native @Cast("bool") boolean HasReducer(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasReducer(@StdString String name);
    public static native @ByVal StringVector AllReducers();
    public static native @SharedPtr IndexSearcher CreateSearcher(@StdString BytePointer name);
    public static native @SharedPtr IndexSearcher CreateSearcher(@StdString String name);
    public static native @Cast("bool") boolean HasSearcher(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasSearcher(@StdString String name);
    public static native @ByVal StringVector AllSearchers();
    public static native @SharedPtr IndexStreamer CreateStreamer(@StdString BytePointer name);
    public static native @SharedPtr IndexStreamer CreateStreamer(@StdString String name);
    public static native @Cast("bool") boolean HasStreamer(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasStreamer(@StdString String name);
    public static native @ByVal StringVector AllStreamers();
    public static native @SharedPtr IndexCluster CreateCluster(@StdString BytePointer name);
    public static native @SharedPtr IndexCluster CreateCluster(@StdString String name);
    public static native @Cast("bool") boolean HasCluster(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasCluster(@StdString String name);
    public static native @ByVal StringVector AllClusters();
    public static native @SharedPtr IndexForward CreateForward(@StdString BytePointer name);
    public static native @SharedPtr IndexForward CreateForward(@StdString String name);
    public static native @Cast("bool") boolean HasForward(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasForward(@StdString String name);
    public static native @ByVal StringVector AllForwards();
    public static native @SharedPtr IndexForwardSearcher CreateForwardSearcher(@StdString BytePointer name);
    public static native @SharedPtr IndexForwardSearcher CreateForwardSearcher(@StdString String name);
    public static native @Cast("bool") boolean HasForwardSearcher(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasForwardSearcher(@StdString String name);
    public static native @ByVal StringVector AllForwardSearchers();
    public static native @ByVal @SharedPtr IndexCloset CreateCloset(@StdString BytePointer name);
    public static native @ByVal @SharedPtr IndexCloset CreateCloset(@StdString String name);
    public static native @Cast("bool") boolean HasCloset(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasCloset(@StdString String name);
    public static native @ByVal StringVector AllClosets();
    public static native @ByVal @SharedPtr IndexImmutableCloset CreateImmutableCloset(@StdString BytePointer name);
    public static native @ByVal @SharedPtr IndexImmutableCloset CreateImmutableCloset(@StdString String name);
    public static native @Cast("bool") boolean HasImmutableCloset(@StdString BytePointer name);
    public static native @Cast("bool") boolean HasImmutableCloset(@StdString String name);
    public static native @ByVal StringVector AllImmutableClosets();
}
