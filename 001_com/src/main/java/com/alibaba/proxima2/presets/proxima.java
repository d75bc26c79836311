/*
 * Configures JavaCPP to bind the C++ libraries whose headers are listed on the class, covering the
 * ailego and aitheta2 namespaces, into Java classes in the target package. The @Properties
 * annotation sets what is parsed, compiled, linked and preloaded. map() feeds the parser InfoMap
 * rules that rename, retype, rewrite or drop single C++ declarations, so editing a rule changes
 * the Java API that gets produced, not runtime behaviour. init() runs when the class properties
 * are loaded and, on Linux, may add an extra preload resource directory depending on what
 * /proc/cpuinfo reports. FilterFunction is the Java callback type that the std::function filter
 * mapping points at.
 */
package com.alibaba.proxima2.presets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Logger;

import org.bytedeco.javacpp.ClassProperties;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.LoadEnabled;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.NoException;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

@Properties(target = "com.alibaba.proxima2.core", global = "com.alibaba.proxima2.core.global.proxima",
        value = @Platform(compiler = "cpp11",
                value = {"linux-x86_64", "macosx-x86_64"},
                include = {
                        // ailego
                        "ailego/container/vector.h",
                        "ailego/parallel/thread_pool.h",
                        "ailego/utility/float_helper.h",

                        // aitheta2
                        "aitheta2/index_threads.h",
                        "aitheta2/index_error.h",
                        "aitheta2/index_params.h",
                        "aitheta2/index_document.h",
                        "aitheta2/index_params.h",
                        "aitheta2/index_meta.h",
                        "aitheta2/index_module.h",
                        "aitheta2/index_storage.h",
                        "aitheta2/index_holder.h",
                        "aitheta2/index_filter.h",
                        "aitheta2/index_stats.h",
                        "aitheta2/index_container.h",
                        "aitheta2/index_dumper.h",
                        "aitheta2/index_reducer.h",
                        "aitheta2/index_converter.h",
                        "aitheta2/index_context.h",
                        "aitheta2/index_provider.h",
                        "aitheta2/index_measure.h",
                        "aitheta2/index_searcher.h",
                        "aitheta2/index_trainer.h",
                        "aitheta2/index_builder.h",
                        "aitheta2/index_streamer.h",
                        "aitheta2/index_features.h",
                        "aitheta2/index_cluster.h",
                        "aitheta2/index_flow.h",
                        "aitheta2/index_pipeline.h",
                        "aitheta2/index_plugin.h",
                        "aitheta2/index_reformer.h",
                        "aitheta2/index_version.h",
                        "aitheta2/index_forward.h",
                        "aitheta2/index_logger.h",
                        "aitheta2/index_factory.h",
                        "aitheta2/index_helper.h",
                        "aitheta2/index_closet.h",
                        "aitheta2/index_memory.h",
                },
                preload = "stdc++@.6",
                link = {
                        "ailego@.1.2.4!",
                        "aitheta2@.2.5.0!",
                        "knn_cluster@.2.5.0",
                        "knn_hc@.2.5.0",
                        "knn_qc@.2.5.0",
                        "knn_hnsw@.2.5.0",
                        "knn_oswg@.2.5.0",
                        "knn_ssg@.2.5.0",
                },
                define = {
                        "SHARED_PTR_NAMESPACE std",
                        "UNIQUE_PTR_NAMESPACE std",
                        "_GLIBCXX_USE_CXX11_ABI 0"
                }
        ))
@NoException
public class proxima implements InfoMapper, LoadEnabled {
    // Per-instance logger named after the runtime class; only init() writes to it, reporting which
    // preload choice was made.
    private final Logger log = Logger.getLogger(this.getClass().getName());

    static {
        // JavaCPP reads these limits once, when its Pointer class initializes, so they only take
        // effect if this static block runs before any Pointer subclass is touched. A value of 0
        // lifts the cap on physical memory that JavaCPP would otherwise check before allocating.
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
        // Lifts the cap on the total bytes JavaCPP tracks for its own native allocations, so large
        // native buffers are not refused by the Java-side accounting.
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
    }

    // Called by the JavaCPP parser before it reads the headers. Each put registers a rule keyed by
    // a C++ name, or by a name plus a full parameter signature. A signature-qualified key takes
    // precedence over a bare name for that one overload, and the measure and plugin sections
    // depend on this to skip a whole group and then re-add a single overload.
    @Override
    public void map(InfoMap infoMap) {
        // std
        {
            // Any std::type_info in a signature becomes an opaque Pointer, so the parser does not
            // try to produce a class for the standard type-info object.
            infoMap.put(new Info("std::type_info").pointerTypes("Pointer"));
        }

        // ailego
        {
            // The native Float16 constructors are skipped by the parser. The attached javaText
            // describes a Java constructor that takes an element count and allocates a native
            // array of that many Float16 values.
            infoMap.put(new Info("ailego::Float16::Float16").javaText("public Float16(long size) { allocateArray(size); }").skip());

            // Cube and Hypercube are left out of the bindings entirely; any member that needs them
            // will not appear on the Java side either.
            infoMap.put(new Info("ailego::Cube").skip());
            infoMap.put(new Info("ailego::Hypercube").skip());
        }

        // aitheta2
        {
            infoMap.put(new Info("aitheta2::IndexParams::SerializeToBuffer").javaText("public static native void SerializeToBuffer(@Const @ByRef IndexParams params, @StdString @Cast({\"char*\", \"std::string*\"}) BytePointer buf);"));
            // Every set<T> instantiation below is given the plain name set, which turns them into
            // one overloaded Java method. The Java parameter type picks the template instance, for
            // example boolean for set<bool>, byte for set<int8_t>, and IndexParams for nesting.
            infoMap.put(new Info("aitheta2::IndexParams::set<bool>").javaNames("set"));
            infoMap.put(new Info("aitheta2::IndexParams::set<int>").javaNames("set"));
            infoMap.put(new Info("aitheta2::IndexParams::set<long>").javaNames("set"));
            infoMap.put(new Info("aitheta2::IndexParams::set<float>").javaNames("set"));
            infoMap.put(new Info("aitheta2::IndexParams::set<double>").javaNames("set"));
            infoMap.put(new Info("aitheta2::IndexParams::set<short>").javaNames("set"));
            infoMap.put(new Info("aitheta2::IndexParams::set<int8_t>").javaNames("set"));
            infoMap.put(new Info("aitheta2::IndexParams::set<aitheta2::IndexParams>").javaNames("set"));
            // for string
            infoMap.put(new Info("aitheta2::IndexParams::set<std::string&>").javaText("public native @Name(\"set<std::string&>\") void set(@StdString String key, @StdString @ByRef String val);"));


            // The document heap type is dropped, so no member that uses it is exposed in Java.
            infoMap.put(new Info("aitheta2::IndexDocumentHeap").skip());
            // 模板类型手动指定类名IndexDocumentVector
            infoMap.put(new Info("std::vector<aitheta2::IndexDocument>::resize").skip());
            // define() makes the parser emit a real Java class for this vector instantiation.
            // resize is skipped just above, so the Java IndexDocumentVector has no resize method.
            infoMap.put(new Info("std::vector<aitheta2::IndexDocument>").pointerTypes("IndexDocumentVector").define());


            // create_iterator returns its iterator wrapped in @SharedPtr, so the native shared_ptr
            // keeps the iterator alive while the Java object holds it. The same replacement text
            // is used for every holder below so they all return the common IndexHolder.Iterator
            // type.
            infoMap.put(new Info("aitheta2::IndexHolder::create_iterator").javaText("public native @SharedPtr IndexHolder.Iterator create_iterator();"));

            // std::initializer_list has no Java counterpart, and skipping it keeps the parser from
            // producing a class for it.
            infoMap.put(new Info("std::initializer_list").skip());
            // TBase is skipped, so the parser produces no Java class for it.
            infoMap.put(new Info("ailego::TBase").skip());

            // The parser treats __aarch64__ as undefined, so any #if branch that needs it is
            // discarded. This fits the platform list, which has only x86_64 targets.
            infoMap.put(new Info("__aarch64__").define(false));
        }

        // holders
        {
            // BINARY32
            {
                // Both spellings of the template, with and without the explicit second argument,
                // map to one Java class, so signatures that use either form resolve to
                // Binary32Vector. base("Pointer") makes it a direct Pointer subclass.
                infoMap.put(new Info("ailego::BinaryVector<uint32_t>", "ailego::BinaryVector<uint32_t, std::string>").pointerTypes("Binary32Vector").base("Pointer"));
                // The const_iterator becomes a class nested in Binary32Vector, so iterating stays
                // tied to that vector type.
                infoMap.put(new Info("ailego::BinaryVector<uint32_t>::const_iterator").pointerTypes("Binary32Vector.ConstIterator"));

                // The parser cannot evaluate the std::remove_cv trait itself. This rule resolves
                // it to the plain element type so template members written with it get ordinary
                // uint32_t signatures. Each element-type section below repeats it for its own
                // type.
                infoMap.put(new Info("std::remove_cv<uint32_t>::type").cppTypes("uint32_t"));

                // The element-templated binary holder is given an Internal-prefixed Java name so
                // that the public name stays free for the holder selected by feature type below.
                infoMap.put(new Info("aitheta2::MultiPassBinaryIndexHolder<uint32_t>").pointerTypes("InternalBinary32MultiPassBinaryIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassBinaryIndexHolder<uint32_t>::Iterator").pointerTypes("InternalBinary32MultiPassBinaryIndexHolder.Iterator"));
                // Overrides this holder's iterator factory so it returns the shared
                // IndexHolder.Iterator type rather than its own nested Iterator class, letting
                // callers treat every holder's iterator the same way.
                infoMap.put(new Info("aitheta2::MultiPassBinaryIndexHolder<uint32_t>::create_iterator").javaText("public native @SharedPtr IndexHolder.Iterator create_iterator();"));
                // The holder chosen by the FT_BINARY32 feature-type constant gets the public
                // Binary32 multi-pass name.
                infoMap.put(new Info("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_BINARY32>").pointerTypes("Binary32MultiPassIndexHolder"));

                // One-pass variant of the 32-bit binary holder. It has the same mapping as the
                // multi-pass rules above: an internal name, a nested Iterator, a shared
                // IndexHolder.Iterator factory, and a public name for the FT_BINARY32 form.
                infoMap.put(new Info("aitheta2::OnePassBinaryIndexHolder<uint32_t>").pointerTypes("InternalBinary32OnePassBinaryIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassBinaryIndexHolder<uint32_t>::Iterator").pointerTypes("InternalBinary32OnePassBinaryIndexHolder.Iterator"));
                infoMap.put(new Info("aitheta2::OnePassBinaryIndexHolder<uint32_t>::create_iterator").javaText("public native @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::OnePassIndexHolder<aitheta2::IndexMeta::FT_BINARY32>").pointerTypes("Binary32OnePassIndexHolder"));
            }

            // BINARY64
            {
                // The 64-bit binary section mirrors the 32-bit one exactly, with uint64_t elements
                // and FT_BINARY64. A change to one section usually has to be copied to the other.
                infoMap.put(new Info("ailego::BinaryVector<uint64_t>", "ailego::BinaryVector<uint64_t, std::string>").pointerTypes("Binary64Vector").base("Pointer"));
                infoMap.put(new Info("ailego::BinaryVector<uint64_t>::const_iterator").pointerTypes("Binary64Vector.ConstIterator"));

                infoMap.put(new Info("std::remove_cv<uint64_t>::type").cppTypes("uint64_t"));

                // The 64-bit multi-pass binary holder follows the same internal-name,
                // nested-iterator and shared-iterator pattern as its 32-bit counterpart.
                infoMap.put(new Info("aitheta2::MultiPassBinaryIndexHolder<uint64_t>").pointerTypes("InternalBinary64MultiPassBinaryIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassBinaryIndexHolder<uint64_t>::Iterator").pointerTypes("InternalBinary64MultiPassBinaryIndexHolder.Iterator"));
                infoMap.put(new Info("aitheta2::MultiPassBinaryIndexHolder<uint64_t>::create_iterator").javaText("public native @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_BINARY64>").pointerTypes("Binary64MultiPassIndexHolder"));

                infoMap.put(new Info("aitheta2::OnePassBinaryIndexHolder<uint64_t>").pointerTypes("InternalBinary64OnePassBinaryIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassBinaryIndexHolder<uint64_t>::Iterator").pointerTypes("InternalBinary64OnePassBinaryIndexHolder.Iterator"));
                infoMap.put(new Info("aitheta2::OnePassBinaryIndexHolder<uint64_t>::create_iterator").javaText("public native @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::OnePassIndexHolder<aitheta2::IndexMeta::FT_BINARY64>").pointerTypes("Binary64OnePassIndexHolder"));
            }

            // FP32
            {
                // The float vector template becomes FloatNumericalVector, a direct Pointer
                // subclass. The next three rules collapse its member typedefs to concrete C++
                // types so the parser can map them to float and float pointers.
                infoMap.put(new Info("ailego::NumericalVector<float>").pointerTypes("FloatNumericalVector").base("Pointer"));
                infoMap.put(new Info("ailego::NumericalVector<float>::ValueType").cppTypes("float"));
                infoMap.put(new Info("ailego::NumericalVector<float>::iterator").cppTypes("float*"));
                infoMap.put(new Info("ailego::NumericalVector<float>::const_iterator").cppTypes("const float*"));
                // back() is skipped for this vector, so the Java class has no back accessor. The
                // same rule appears in every numerical section.
                infoMap.put(new Info("ailego::NumericalVector<float>::back").skip());

                infoMap.put(new Info("std::remove_cv<float>::type").cppTypes("float"));

                // The float multi-pass numerical holder gets an Internal-prefixed name. Its
                // create_iterator is rewritten to return a @ByVal @SharedPtr IndexHolder.Iterator,
                // so the result is taken as a shared_ptr value and handed to Java as the common
                // iterator type.
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<float>").pointerTypes("InternalFloatMultiPassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<float>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                // The holder chosen by FT_FP32 gets the public float multi-pass name.
                infoMap.put(new Info("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_FP32>").pointerTypes("FloatMultiPassIndexHolder"));
                // Unlike the binary sections, the numerical holder's iterator is nested under the
                // public FloatMultiPassIndexHolder name, not under the internal class name.
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<float>::Iterator").pointerTypes("FloatMultiPassIndexHolder.Iterator"));

                // The one-pass float holder uses the same four-rule pattern as the multi-pass one,
                // with its iterator nested under FloatOnePassIndexHolder.
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<float>").pointerTypes("InternalFloatOnePassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<float>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::OnePassIndexHolder<aitheta2::IndexMeta::FT_FP32>").pointerTypes("FloatOnePassIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<float>::Iterator").pointerTypes("FloatOnePassIndexHolder.Iterator"));
            }

            // FP64
            {
                // Double-precision section. It copies the float rules with double elements,
                // DoubleNumericalVector, and the FT_FP64 holder names.
                infoMap.put(new Info("ailego::NumericalVector<double>").pointerTypes("DoubleNumericalVector").base("Pointer"));
                infoMap.put(new Info("ailego::NumericalVector<double>::ValueType").cppTypes("double"));
                infoMap.put(new Info("ailego::NumericalVector<double>::iterator").cppTypes("double*"));
                infoMap.put(new Info("ailego::NumericalVector<double>::const_iterator").cppTypes("const double*"));
                infoMap.put(new Info("ailego::NumericalVector<double>::back").skip());

                infoMap.put(new Info("std::remove_cv<double>::type").cppTypes("double"));

                // Internal name and shared-iterator factory for the double multi-pass holder. The
                // public name maps to the FT_FP64 form.
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<double>").pointerTypes("InternalDoubleMultiPassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<double>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_FP64>").pointerTypes("DoubleMultiPassIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<double>::Iterator").pointerTypes("DoubleMultiPassIndexHolder.Iterator"));

                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<double>").pointerTypes("InternalDoubleOnePassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<double>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::OnePassIndexHolder<aitheta2::IndexMeta::FT_FP64>").pointerTypes("DoubleOnePassIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<double>::Iterator").pointerTypes("DoubleOnePassIndexHolder.Iterator"));
            }

            // FP16
            {
                // Half-precision section. The element typedefs resolve to ailego::Float16 and its
                // pointers, so the vector's Java methods use the Float16 class mapped earlier
                // instead of a primitive.
                infoMap.put(new Info("ailego::NumericalVector<ailego::Float16>").pointerTypes("Float16NumericalVector").base("Pointer"));
                infoMap.put(new Info("ailego::NumericalVector<ailego::Float16>::ValueType").cppTypes("ailego::Float16"));
                infoMap.put(new Info("ailego::NumericalVector<ailego::Float16>::iterator").cppTypes("ailego::Float16*"));
                infoMap.put(new Info("ailego::NumericalVector<ailego::Float16>::const_iterator").cppTypes("const ailego::Float16*"));
                infoMap.put(new Info("ailego::NumericalVector<ailego::Float16>::back").skip());

                infoMap.put(new Info("std::remove_cv<ailego::Float16>::type").cppTypes("ailego::Float16"));

                // Internal name and shared-iterator factory for the Float16 multi-pass numerical
                // holder.
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<ailego::Float16>").pointerTypes("InternalFloat16MultiPassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<ailego::Float16>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                // Unlike the other element types, the FP16 multi-pass holder is also given an
                // explicit Java base class: the internal Float16 multi-pass numerical holder named
                // just above.
                infoMap.put(new Info("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_FP16>").pointerTypes("Float16MultiPassIndexHolder").base("InternalFloat16MultiPassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<ailego::Float16>::Iterator").pointerTypes("Float16MultiPassIndexHolder.Iterator"));

                // The one-pass Float16 holder follows the usual pattern and has no explicit base.
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<ailego::Float16>").pointerTypes("InternalFloat16OnePassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<ailego::Float16>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::OnePassIndexHolder<aitheta2::IndexMeta::FT_FP16>").pointerTypes("Float16OnePassIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<ailego::Float16>::Iterator").pointerTypes("Float16OnePassIndexHolder.Iterator"));
            }

            // INT8
            {
                // 8-bit integer section. The int8_t elements map to Java byte, through the
                // ByteNumericalVector class and the FT_INT8 holder names.
                infoMap.put(new Info("ailego::NumericalVector<int8_t>").pointerTypes("ByteNumericalVector").base("Pointer"));
                infoMap.put(new Info("ailego::NumericalVector<int8_t>::ValueType").cppTypes("int8_t"));
                infoMap.put(new Info("ailego::NumericalVector<int8_t>::iterator").cppTypes("int8_t*"));
                infoMap.put(new Info("ailego::NumericalVector<int8_t>::const_iterator").cppTypes("const int8_t*"));
                infoMap.put(new Info("ailego::NumericalVector<int8_t>::back").skip());

                infoMap.put(new Info("std::remove_cv<int8_t>::type").cppTypes("int8_t"));

                // Internal name and shared-iterator factory for the int8_t multi-pass holder.
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<int8_t>").pointerTypes("InternalByteMultiPassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<int8_t>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_INT8>").pointerTypes("ByteMultiPassIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<int8_t>::Iterator").pointerTypes("ByteMultiPassIndexHolder.Iterator"));

                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<int8_t>").pointerTypes("InternalByteOnePassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<int8_t>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::OnePassIndexHolder<aitheta2::IndexMeta::FT_INT8>").pointerTypes("ByteOnePassIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<int8_t>::Iterator").pointerTypes("ByteOnePassIndexHolder.Iterator"));
            }

            // INT16
            {
                // 16-bit integer section. The int16_t elements map to Java short, through
                // ShortNumericalVector and the FT_INT16 holder names.
                infoMap.put(new Info("ailego::NumericalVector<int16_t>").pointerTypes("ShortNumericalVector").base("Pointer"));
                infoMap.put(new Info("ailego::NumericalVector<int16_t>::ValueType").cppTypes("int16_t"));
                infoMap.put(new Info("ailego::NumericalVector<int16_t>::iterator").cppTypes("int16_t*"));
                infoMap.put(new Info("ailego::NumericalVector<int16_t>::const_iterator").cppTypes("const int16_t*"));
                infoMap.put(new Info("ailego::NumericalVector<int16_t>::back").skip());

                infoMap.put(new Info("std::remove_cv<int16_t>::type").cppTypes("int16_t"));

                // Internal name and shared-iterator factory for the int16_t multi-pass holder.
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<int16_t>").pointerTypes("InternalShortMultiPassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<int16_t>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::MultiPassIndexHolder<aitheta2::IndexMeta::FT_INT16>").pointerTypes("ShortMultiPassIndexHolder"));
                infoMap.put(new Info("aitheta2::MultiPassNumericalIndexHolder<int16_t>::Iterator").pointerTypes("ShortMultiPassIndexHolder.Iterator"));

                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<int16_t>").pointerTypes("InternalShortOnePassNumericalIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<int16_t>::create_iterator").javaText("public native @ByVal @SharedPtr IndexHolder.Iterator create_iterator();"));
                infoMap.put(new Info("aitheta2::OnePassIndexHolder<aitheta2::IndexMeta::FT_INT16>").pointerTypes("ShortOnePassIndexHolder"));
                infoMap.put(new Info("aitheta2::OnePassNumericalIndexHolder<int16_t>::Iterator").pointerTypes("ShortOnePassIndexHolder.Iterator"));
            }
        }

        // storage
        {
            // The meta serializer writes its std::string output into a BytePointer, the same way
            // IndexParams::SerializeToBuffer does.
            infoMap.put(new Info("aitheta2::IndexMeta::serialize").javaText("public native void serialize(@StdString @Cast({\"char*\", \"std::string*\"}) BytePointer out);"));
            // A cloned segment is returned through @SharedPtr, so the Java object shares ownership
            // of the new native segment.
            infoMap.put(new Info("aitheta2::IndexStorage::Segment::clone").javaText("public native @SharedPtr IndexStorage.Segment clone();"));
            // The segment id is passed as a std::string built from the BytePointer contents, and
            // the segment is returned through @SharedPtr.
            infoMap.put(new Info("aitheta2::IndexStorage::get").javaText("public native @SharedPtr IndexStorage.Segment get(@StdString BytePointer id);"));

            // container
            {
                // The segment container and the unpacker are dropped, together with the
                // container's get, get_all, fetch and segment clone members, so the Java
                // IndexContainer offers none of these accessors.
                infoMap.put(new Info("aitheta2::IndexSegmentContainer").skip());
                infoMap.put(new Info("aitheta2::IndexContainer::get_all").skip());
                infoMap.put(new Info("aitheta2::IndexContainer::get").skip());
                infoMap.put(new Info("aitheta2::IndexContainer::fetch").skip());
                infoMap.put(new Info("aitheta2::IndexSegmentContainer::get_all").skip());
                infoMap.put(new Info("aitheta2::IndexSegmentContainer::get").skip());
                infoMap.put(new Info("aitheta2::IndexUnpacker").skip());
                infoMap.put(new Info("aitheta2::IndexUnpacker::SegmentMeta").skip());
                infoMap.put(new Info("aitheta2::IndexContainer::Segment::clone").skip());
                infoMap.put(new Info("aitheta2::IndexSegmentContainer::Segment::clone").skip());
                // The container's Pointer alias maps to IndexContainer marked @SharedPtr, so any
                // signature using that alias carries a shared_ptr-managed container in Java.
                infoMap.put(new Info("aitheta2::IndexContainer::Pointer").javaNames("@SharedPtr IndexContainer"));
            }
        }

        // provider
        {
            // The provider's iterator factory returns the same shared IndexHolder.Iterator type as
            // the holders.
            infoMap.put(new Info("aitheta2::IndexProvider::create_iterator").javaText("public native @SharedPtr IndexHolder.Iterator create_iterator();"));
        }

        // searcher
        {
            // The searcher's nested Context and Provider pointer aliases are resolved to the
            // general IndexContext and IndexProvider pointer types, so searcher methods take and
            // return those shared Java classes. The streamer section does the same.
            infoMap.put(new Info("aitheta2::IndexSearcher::Context::Pointer").cppTypes("aitheta2::IndexContext::Pointer"));
            infoMap.put(new Info("aitheta2::IndexSearcher::Provider::Pointer").cppTypes("aitheta2::IndexProvider::Pointer"));

            // bf
            {
                // Each FT_* instantiation of search_bf is keyed by its full signature and named
                // search_bf, so the Java overloads are told apart by the pointer type of the
                // query: Float16, float, byte or int.
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                // The FT_INT4 form takes uint8_t*, which in Java maps to the same byte-pointer
                // types as the FT_INT8 form's int8_t*. Both under one name would clash, so INT4
                // becomes search_bf_int4. The same reason gives search_int4, add_int4 and
                // update_int4.
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, aitheta2::IndexContext*)").javaNames("search_bf_int4"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));

                // These forms take one more size_t than the three-argument forms above, before the
                // context. They are named the same way and sit beside those as extra overloads.
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf_int4"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));

            }

            // search
            {
                // The typed search instantiations follow the search_bf naming: one overloaded
                // search for each element type, with INT4 kept apart.
                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, aitheta2::IndexContext*)").javaNames("search_int4"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, aitheta2::IndexContext*)").javaNames("search"));

                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_int4"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search"));
            }

            // impl
            {
                // The untyped search entry points are rewritten by hand. The void* query becomes a
                // ByteBuffer, so a direct buffer's native address is passed as the raw query
                // bytes. The query meta is passed by const reference, and the context goes through
                // JavaCPP's unique_ptr adapter.
                infoMap.put(new Info("aitheta2::IndexSearcher::search_impl(const void*, const aitheta2::IndexQueryMeta&, aitheta2::IndexContext*)").javaText("public native int search_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @UniquePtr IndexContext context);"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf_impl(const void*, const aitheta2::IndexQueryMeta&, aitheta2::IndexContext*)").javaText("public native int search_bf_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @UniquePtr IndexContext context);"));

                // The count variants add a uint32_t count, which Java supplies as an int. A value
                // at or above 2^31 has to be passed as its negative int bit pattern, for example
                // -1 for 4294967295.
                infoMap.put(new Info("aitheta2::IndexSearcher::search_impl(const void*, const aitheta2::IndexQueryMeta&, uint32_t, aitheta2::IndexContext*)").javaText("public native int search_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @Cast(\"uint32_t\") int count, @UniquePtr IndexContext context);"));
                infoMap.put(new Info("aitheta2::IndexSearcher::search_bf_impl(const void*, const aitheta2::IndexQueryMeta&, uint32_t, aitheta2::IndexContext*)").javaText("public native int search_bf_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @Cast(\"uint32_t\") int count, @UniquePtr IndexContext context);"));
            }
        }

        // trainer
        {
            // The trainer's indexes member is left out of the Java IndexTrainer.
            infoMap.put(new Info("aitheta2::IndexTrainer::indexes").skip());
        }

        // streamer
        {
            // The streamer's nested Context and Provider aliases resolve to the shared
            // IndexContext and IndexProvider pointer types, the same way they do for the searcher.
            infoMap.put(new Info("aitheta2::IndexStreamer::Context::Pointer").cppTypes("aitheta2::IndexContext::Pointer"));
            infoMap.put(new Info("aitheta2::IndexStreamer::Provider::Pointer").cppTypes("aitheta2::IndexProvider::Pointer"));

            // add
            {
                // Typed add overloads, one per element type. Each takes a uint64_t key and the
                // record pointer, and FT_INT4 is split into add_int4 for the byte-pointer reason
                // given under the searcher.
                infoMap.put(new Info("aitheta2::IndexStreamer::add<aitheta2::IndexMeta::FT_FP16>(uint64_t, const ailego::Float16*, size_t, aitheta2::IndexContext*)").javaNames("add"));
                infoMap.put(new Info("aitheta2::IndexStreamer::add<aitheta2::IndexMeta::FT_FP32>(uint64_t, const float*, size_t, aitheta2::IndexContext*)").javaNames("add"));
                infoMap.put(new Info("aitheta2::IndexStreamer::add<aitheta2::IndexMeta::FT_INT8>(uint64_t, const int8_t*, size_t, aitheta2::IndexContext*)").javaNames("add"));
                infoMap.put(new Info("aitheta2::IndexStreamer::add<aitheta2::IndexMeta::FT_INT4>(uint64_t, const uint8_t*, size_t, aitheta2::IndexContext*)").javaNames("add_int4"));
                infoMap.put(new Info("aitheta2::IndexStreamer::add<aitheta2::IndexMeta::FT_BINARY32>(uint64_t, const uint32_t*, size_t, aitheta2::IndexContext*)").javaNames("add"));
            }

            // bf
            {
                // The streamer's brute-force search overloads copy the searcher's naming exactly,
                // so code can call either class through the same Java names.
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, aitheta2::IndexContext*)").javaNames("search_bf_int4"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));

                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf_int4"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_bf"));
            }

            // search
            {
                // The streamer's typed search overloads use the same names as the searcher's
                // search overloads.
                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, aitheta2::IndexContext*)").javaNames("search_int4"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, aitheta2::IndexContext*)").javaNames("search"));

                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search_int4"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, size_t, aitheta2::IndexContext*)").javaNames("search"));
            }

            // impl
            {
                // Untyped streamer search entry points, with the same ByteBuffer query and
                // unique_ptr context marshalling as the searcher's.
                infoMap.put(new Info("aitheta2::IndexStreamer::search_impl(const void*, const aitheta2::IndexQueryMeta&, aitheta2::IndexContext*)").javaText("public native int search_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @UniquePtr IndexContext context);"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf_impl(const void*, const aitheta2::IndexQueryMeta&, aitheta2::IndexContext*)").javaText("public native int search_bf_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @UniquePtr IndexContext context);"));

                infoMap.put(new Info("aitheta2::IndexStreamer::search_impl(const void*, const aitheta2::IndexQueryMeta&, uint32_t, aitheta2::IndexContext*)").javaText("public native int search_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @Cast(\"uint32_t\") int count, @UniquePtr IndexContext context);"));
                infoMap.put(new Info("aitheta2::IndexStreamer::search_bf_impl(const void*, const aitheta2::IndexQueryMeta&, uint32_t, aitheta2::IndexContext*)").javaText("public native int search_bf_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @Cast(\"uint32_t\") int count, @UniquePtr IndexContext context);"));
            }

            // add impl
            {
                // Untyped add takes the uint64_t key as a Java long, so keys above 2^63-1 appear
                // negative in Java. For example, 2^63 is passed as Long.MIN_VALUE.
                infoMap.put(new Info("aitheta2::IndexStreamer::add_impl(uint64_t, const void*, const aitheta2::IndexQueryMeta&, aitheta2::IndexContext*)").javaText("public native int add_impl(@Cast(\"uint64_t\") long key, @Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @UniquePtr IndexContext context);"));
            }

            // update
            {
                // Typed update overloads. They mirror add, with the same key type and the same
                // INT4 split into update_int4.
                infoMap.put(new Info("aitheta2::IndexStreamer::update<aitheta2::IndexMeta::FT_FP16>(uint64_t, const ailego::Float16*, size_t, aitheta2::IndexContext*)").javaNames("update"));
                infoMap.put(new Info("aitheta2::IndexStreamer::update<aitheta2::IndexMeta::FT_FP32>(uint64_t, const float*, size_t, aitheta2::IndexContext*)").javaNames("update"));
                infoMap.put(new Info("aitheta2::IndexStreamer::update<aitheta2::IndexMeta::FT_INT8>(uint64_t, const int8_t*, size_t, aitheta2::IndexContext*)").javaNames("update"));
                infoMap.put(new Info("aitheta2::IndexStreamer::update<aitheta2::IndexMeta::FT_INT4>(uint64_t, const uint8_t*, size_t, aitheta2::IndexContext*)").javaNames("update_int4"));
                infoMap.put(new Info("aitheta2::IndexStreamer::update<aitheta2::IndexMeta::FT_BINARY32>(uint64_t, const uint32_t*, size_t, aitheta2::IndexContext*)").javaNames("update"));

                // Untyped update entry point. Its key, ByteBuffer record, meta and context
                // marshalling are identical to add_impl.
                infoMap.put(new Info("aitheta2::IndexStreamer::update_impl(uint64_t, const void*, const aitheta2::IndexQueryMeta&, aitheta2::IndexContext*)").javaText("public native int update_impl(@Cast(\"uint64_t\") long key, @Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @UniquePtr IndexContext context);"));

            }
        }

        // thread pool
        {
            // The thread pool's task-group type and its enqueue, indexof and make_group members
            // are left out, so the Java ThreadPool does not expose them.
            infoMap.put(new Info("ailego::ThreadPool::TaskGroup").skip());

            infoMap.put(new Info("ailego::ThreadPool::enqueue").skip());
            infoMap.put(new Info("ailego::ThreadPool::enqueue_and_wake").skip());

            infoMap.put(new Info("ailego::ThreadPool::indexof").skip());
            infoMap.put(new Info("ailego::ThreadPool::make_group").skip());
        }

        // flow
        {
            // IndexFlow's constructors and copy assignment are skipped. No Java allocate
            // constructor is produced, so a Java IndexFlow can only wrap a native object obtained
            // some other way.
            infoMap.put(new Info("aitheta2::IndexFlow::operator =").skip());
            infoMap.put(new Info("aitheta2::IndexFlow::IndexFlow").skip());

            // filter
            {
                // std::function<bool(uint64_t)> maps to the FilterFunction class declared at the
                // bottom of this class, so a Java subclass can be handed to native code wherever
                // this callback type is expected.
                infoMap.put(new Info("std::function<bool(uint64_t)>").pointerTypes("FilterFunction"));
                // These template instantiations, on the filter and on both context types, take a
                // FilterFunction and are named set and set_filter.
                infoMap.put(new Info("aitheta2::IndexFilter::set<std::function<bool(uint64_t)> >").javaNames("set"));
                infoMap.put(new Info("aitheta2::IndexFlow::Context::set_filter<std::function<bool(uint64_t)> >").javaNames("set_filter"));
                infoMap.put(new Info("aitheta2::IndexContext::set_filter<std::function<bool(uint64_t)> >").javaNames("set_filter"));
            }

            // bf
            {
                // IndexFlow's search_bf overloads take the flow's own Context instead of
                // IndexContext. The naming is the same, including the INT4 split.
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf_int4"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf"));

                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf_int4"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_bf"));
            }

            // search
            {
                // IndexFlow's typed search overloads, named as in the searcher but bound to
                // IndexFlow::Context.
                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_int4"));
                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, aitheta2::IndexFlow::Context*)").javaNames("search"));

                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_FP16>(const ailego::Float16*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_FP32>(const float*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_INT8>(const int8_t*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search"));
                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_INT4>(const uint8_t*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search_int4"));
                infoMap.put(new Info("aitheta2::IndexFlow::search<aitheta2::IndexMeta::FT_BINARY32>(const uint32_t*, size_t, size_t, aitheta2::IndexFlow::Context*)").javaNames("search"));
            }

            // impl
            {
                // The untyped flow search entry points use the flow's Context, named Context here
                // because the method is declared inside IndexFlow, through the unique_ptr adapter.
                // The query and meta marshalling are unchanged.
                infoMap.put(new Info("aitheta2::IndexFlow::search_impl(const void*, const aitheta2::IndexQueryMeta&, aitheta2::IndexFlow::Context*)").javaText("public native int search_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @UniquePtr Context context);"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf_impl(const void*, const aitheta2::IndexQueryMeta&, aitheta2::IndexFlow::Context*)").javaText("public native int search_bf_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @UniquePtr Context context);"));

                infoMap.put(new Info("aitheta2::IndexFlow::search_impl(const void*, const aitheta2::IndexQueryMeta&, uint32_t, aitheta2::IndexFlow::Context*)").javaText("public native int search_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @Cast(\"uint32_t\") int count, @UniquePtr Context context);"));
                infoMap.put(new Info("aitheta2::IndexFlow::search_bf_impl(const void*, const aitheta2::IndexQueryMeta&, uint32_t, aitheta2::IndexFlow::Context*)").javaText("public native int search_bf_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta qmeta, @Cast(\"uint32_t\") int count, @UniquePtr Context context);"));
            }
        }

        // plugin
        {
            // load receives the plugin path as a Java String, and native code writes any error
            // text into the BytePointer. The C++ bool result becomes a Java boolean.
            infoMap.put(new Info("aitheta2::IndexPlugin::load").javaText("public native @Cast(\"bool\") boolean load(@StdString String path, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer err);"));
            // Constructors and copy assignment for IndexPlugin and IndexPluginBroker are skipped,
            // so the Java side gets no allocate constructor for either class.
            infoMap.put(new Info("aitheta2::IndexPlugin::operator =").skip());
            infoMap.put(new Info("aitheta2::IndexPlugin::IndexPlugin").skip());
            infoMap.put(new Info("aitheta2::IndexPluginBroker::operator =").skip());
            infoMap.put(new Info("aitheta2::IndexPluginBroker::IndexPluginBroker").skip());
            // Name-level replacement for emplace: it takes a path and an error-text output buffer.
            // The two signature-keyed rules that follow replace the specific overloads.
            infoMap.put(new Info("aitheta2::IndexPluginBroker::emplace").javaText("public native @Cast(\"bool\") boolean emplace(@StdString String path, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer err);"));
            // The overload that takes a plugin object passes it by value, so the native call
            // receives a copy of the IndexPlugin that the Java object points to.
            infoMap.put(new Info("aitheta2::IndexPluginBroker::emplace(aitheta2::IndexPlugin)").javaText("public native @Cast(\"bool\") boolean emplace(@ByVal IndexPlugin plugin);"));
            // The path-only overload has no error output, so a failure shows up only as a false
            // return.
            infoMap.put(new Info("aitheta2::IndexPluginBroker::emplace(const std::string&)").javaText("public native @Cast(\"bool\") boolean emplace(@StdString String path);"));
        }

        // cluster
        {
            // Cluster Serialize and Deserialize are left out of the Java IndexCluster.
            infoMap.put(new Info("aitheta2::IndexCluster::Deserialize").skip());
            infoMap.put(new Info("aitheta2::IndexCluster::Serialize").skip());

            // Centroid is exposed as a class nested in IndexCluster.
            infoMap.put(new Info("aitheta2::IndexCluster::Centroid").pointerTypes("IndexCluster.Centroid"));
            // The float and double instantiations of the centroid's vector accessors get distinct
            // names so they stay apart in Java, rather than being merged into one overloaded name.
            infoMap.put(new Info("aitheta2::IndexCluster::Centroid::vector<float>").javaNames("float_vector"));
            infoMap.put(new Info("aitheta2::IndexCluster::Centroid::vector<double>").javaNames("double_vector"));
            infoMap.put(new Info("aitheta2::IndexCluster::Centroid::mutable_vector<float>").javaNames("float_mutable_vector"));
            infoMap.put(new Info("aitheta2::IndexCluster::Centroid::mutable_vector<double>").javaNames("double_mutable_vector"));

            // define() produces CentroidList as a Java class for the vector of centroids.
            infoMap.put(new Info("std::vector<aitheta2::IndexCluster::Centroid>").pointerTypes("CentroidList").define());
        }

        // reformer
        {
            // The name-level rule for transform: the query is an opaque Pointer, the transformed
            // bytes are written into a BytePointer through the std::string output, and the output
            // meta is an IndexQueryMeta the native call fills in.
            infoMap.put(new Info("aitheta2::IndexReformer::transform").javaText("public native int transform(@Const Pointer query, @Const @ByRef IndexQueryMeta qmeta, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out, IndexQueryMeta ometa);"));
            // The count overload of transform, keyed by its full signature, adds a uint32_t count
            // passed as a Java int.
            infoMap.put(new Info("aitheta2::IndexReformer::transform(const void*, const aitheta2::IndexQueryMeta&, uint32_t, std::string*, aitheta2::IndexQueryMeta*)").javaText("public native int transform(@Const Pointer query, @Const @ByRef IndexQueryMeta qmeta, @Cast(\"uint32_t\") int count, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out, IndexQueryMeta ometa);"));
            // convert uses the same output buffer and output meta scheme as transform, applied to
            // a record and its record meta.
            infoMap.put(new Info("aitheta2::IndexReformer::convert").javaText("public native int convert(@Const Pointer record, @Const @ByRef IndexQueryMeta rmeta, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out, IndexQueryMeta ometa);"));
            infoMap.put(new Info("aitheta2::IndexReformer::convert(const void*, const aitheta2::IndexQueryMeta&, uint32_t, std::string*, aitheta2::IndexQueryMeta*)").javaText("public native int convert(@Const Pointer records, @Const @ByRef IndexQueryMeta rmeta, @Cast(\"uint32_t\") int count, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out, IndexQueryMeta ometa);"));
            // normalize is left out of the Java IndexReformer.
            infoMap.put(new Info("aitheta2::IndexReformer::normalize").skip());
        }

        // forward
        {
            // The uint64_t* output becomes a Java long[]. Pass an array with at least one element
            // and read the key from index 0 after the call; JavaCPP copies primitive array
            // contents back once the native call returns. The record bytes land in the
            // BytePointer.
            infoMap.put(new Info("aitheta2::IndexForward::fetch").javaText("public native int fetch(@Cast(\"uint32_t\") int index, @Cast(\"uint64_t*\") long[] key, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out);"));
            // The reverse lookup takes the key as a long and writes the matching uint32_t index
            // into element 0 of an int[]. The output data goes to the BytePointer as in fetch.
            infoMap.put(new Info("aitheta2::IndexForward::fetch_by_key").javaText("public native int fetch_by_key(@Cast(\"uint64_t\") long key, @Cast(\"uint32_t*\") int[] index, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out);"));

            // searcher
            infoMap.put(new Info("aitheta2::IndexForwardSearcher::fetch").javaText("public native int fetch(@Cast(\"uint32_t\") int index, @Cast(\"uint64_t*\") long[] key, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out);"));
            // The forward searcher's fetch_by_key uses the same array and buffer conventions as
            // IndexForward::fetch_by_key.
            infoMap.put(new Info("aitheta2::IndexForwardSearcher::fetch_by_key").javaText("public native int fetch_by_key(@Cast(\"uint64_t\") long key, @Cast(\"uint32_t*\") int[] index, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out);"));
        }

        // logger
        {
            // skip(false) keeps SetLevel in the bindings even though Log on the same broker is
            // skipped.
            infoMap.put(new Info("aitheta2::IndexLoggerBroker::SetLevel").skip(false));
            infoMap.put(new Info("aitheta2::IndexLoggerBroker::Log").skip());
            // purify() stops the parser from producing allocate constructors for the logger
            // broker, so it is used only through its members and never created from Java.
            infoMap.put(new Info("aitheta2::IndexLoggerBroker").purify());
        }

        // pipeline
        {
            // std::vector<std::string> becomes a defined StringVector class, which makes
            // string-list parameters usable from Java.
            infoMap.put(new Info("std::vector<std::string>").pointerTypes("StringVector").define());
            // The pipeline's set_* templates, instantiated with a string name and IndexParams, are
            // each named after the method, so each becomes a plain Java method.
            infoMap.put(new Info("aitheta2::IndexSimplePipeline::set_builder<std::string, aitheta2::IndexParams>").javaNames("set_builder"));
            infoMap.put(new Info("aitheta2::IndexSimplePipeline::set_dumper<std::string, aitheta2::IndexParams>").javaNames("set_dumper"));
            infoMap.put(new Info("aitheta2::IndexSimplePipeline::set_measure<std::string, aitheta2::IndexParams>").javaNames("set_measure"));

            infoMap.put(new Info("aitheta2::IndexSimplePipeline::set_builder<std::string, aitheta2::IndexParams>").javaNames("set_builder"));
            infoMap.put(new Info("aitheta2::IndexSimplePipeline::set_converter<std::string, aitheta2::IndexParams>").javaNames("set_converter"));
        }
        // measure
        {
            // Both distance and distance_matrix are skipped by name. The signature-keyed rule two
            // lines down then brings back only the three-argument distance overload.
            infoMap.put(new Info("aitheta2::IndexMeasure::distance").skip());
            infoMap.put(new Info("aitheta2::IndexMeasure::distance_matrix").skip());

            // The restored distance overload takes two ByteBuffers for the raw vectors and the
            // dimension as a long cast to size_t, and returns a float.
            infoMap.put(new Info("aitheta2::IndexMeasure::distance(const void*, const void*, size_t)").javaText("public native float distance(@Const ByteBuffer m, @Const ByteBuffer q, @Cast(\"size_t\") long dim);"));
        }

        // threads
        {
            // ClosureHandler appears only as an opaque Pointer.
            infoMap.put(new Info("ailego::ClosureHandler").pointerTypes("Pointer"));
            // The task groups, make_group and submit are skipped on both IndexThreads and
            // SingleQueueIndexThreads, so neither Java class exposes task submission.
            infoMap.put(new Info("aitheta2::IndexThreads::TaskGroup").skip());
            infoMap.put(new Info("aitheta2::IndexThreads::make_group").skip());
            infoMap.put(new Info("aitheta2::IndexThreads::submit").skip());
            infoMap.put(new Info("aitheta2::SingleQueueIndexThreads::SingleQueueTaskGroup").skip());
            infoMap.put(new Info("aitheta2::SingleQueueIndexThreads::make_group").skip());
            infoMap.put(new Info("aitheta2::SingleQueueIndexThreads::submit").skip());
        }

        // closet
        {
            // Closet fetch takes a uint64_t index as a long and writes the stored bytes into the
            // BytePointer.
            infoMap.put(new Info("aitheta2::IndexCloset::fetch").javaText("public native int fetch(@Cast(\"uint64_t\") long index, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out);"));
            // The Pointer aliases of both closet types map to their classes marked @SharedPtr, so
            // Java holds them with shared ownership.
            infoMap.put(new Info("aitheta2::IndexCloset::Pointer").javaNames("@SharedPtr IndexCloset"));
            infoMap.put(new Info("aitheta2::IndexImmutableCloset::fetch").javaText("public native int fetch(@Cast(\"uint64_t\") long index, @Cast({\"char*\", \"std::string*\"}) @StdString BytePointer out);"));
            infoMap.put(new Info("aitheta2::IndexImmutableCloset::Pointer").javaNames("@SharedPtr IndexImmutableCloset"));
        }

    }

    // LoadEnabled hook that JavaCPP calls while it assembles this class's properties. Entries
    // added here to the preload resource list are therefore in place before any library is loaded.
    @Override
    public void init(ClassProperties properties) {
        // The platform string, for example linux-x86_64, decides whether the CPU check below runs
        // at all; on macosx-x86_64 nothing is added.
        String platform = properties.getProperty("platform");
        // This is the live property list, not a copy, so adding to it changes where the Loader
        // looks for libraries to preload.
        List<String> resources = properties.get("platform.preloadresource");
        // Loader.isLoadLibraries() is false when JavaCPP runs without loading native libraries, as
        // it does while parsing and building. In that case no CPU probe runs and the preload list
        // stays as declared.
        if (Loader.isLoadLibraries()) {
            // The check reads a Linux-only file, which is why it is limited to platforms whose
            // name starts with linux.
            if (platform.startsWith("linux")) {
                boolean hasAvx2 = false;
                try {
                    // The whole file is read with the platform's default charset. Only a plain
                    // substring search follows, so the charset does not change the result for
                    // ASCII flag names.
                    String content = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")));
                    // This is a substring test over the entire file, not a parse of the flags
                    // line. A line such as flags: fpu avx avx2 bmi1 sets it to true; a CPU listing
                    // only avx leaves it false.
                    hasAvx2 = content.contains("avx2");
                } catch (IOException e) {
                    // If the file cannot be read, the method logs a warning and returns at once,
                    // so no resource is added and the default libraries are used.
                    log.warning("Read /proc/cpuinfo failed, use proxima default so:" + e);
                    return;
                }
                // preload the AVX2-optimized build when the CPU supports it
                if (hasAvx2) {
                    // Adds an extra classpath resource directory to the preload search list, so
                    // libraries placed there are looked up during preloading.
                    resources.add("com/alibaba/proxima2/arch-broadwell");
                    log.fine("use broadwell");
                } else {
                    log.fine("use default");
                }
            }
        }


    }

    // Java side of the std::function<bool(uint64_t)> filter. Subclass it and override call to
    // decide per key; the native code invokes call once for each key it tests.
    public static class FilterFunction extends FunctionPointer {
        static {
            // Loads the native library before any FilterFunction is created, so the native
            // allocate method is bound before the constructor calls it.
            Loader.load();
        }

        /**
         * Wraps a function pointer that already exists in native memory, without allocating a new
         * callback.
         */
        public FilterFunction(Pointer p) {
            super(p);
        }

        /**
         * Used by subclasses: allocate() creates the native callback that forwards to this
         * object's call method. This constructor has to run before the object is passed to
         * set_filter or set.
         */
        protected FilterFunction() {
            allocate();
        }

        /**
         * JavaCPP supplies the native body, which sets up the callback and stores its address in
         * this Pointer.
         */
        private native void allocate();

        /**
         * The native uint64_t key arrives as a signed long, so keys at or above 2^63 show up
         * negative. For example, 2^63 becomes Long.MIN_VALUE. The returned boolean goes back as
         * the C++ bool result of the std::function.
         */
        public native boolean call(@Cast("uint64_t") long key);
    }
}
