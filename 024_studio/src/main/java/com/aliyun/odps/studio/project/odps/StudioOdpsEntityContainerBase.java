/*
 * Wraps a metadata container so that each entity it returns is converted, by reflection, into a
 * studio entity class bound to the owning StudioOdps. Lookups and iteration go to the wrapped
 * container and convert on the way out, while exists is answered directly and create and delete do
 * nothing here. The owning StudioOdps also supplies the endpoint and default project used to
 * locate the studio project.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.OdpsEntityContainer;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.MapBackedDataHolder;
import com.aliyun.odps.studio.project.api.StudioEntityContainer;
import com.aliyun.odps.studio.project.meta.EntityType;
import com.google.common.collect.Iterators;

import java.lang.reflect.Constructor;
import java.util.Iterator;

import javax.swing.Icon;

public class StudioOdpsEntityContainerBase<E extends OdpsEntity> extends MapBackedDataHolder implements StudioEntityContainer<E> {
    private OdpsEntityContainer<E> odpsEntityContainer;
    private Class<? extends E> studioEntityClazz;
    private StudioOdps studioOdps;

    public StudioOdpsEntityContainerBase(OdpsEntityContainer<E> container, Class<? extends E> studioEntityClazz, StudioOdps studioOdps) {
        this.odpsEntityContainer = container;
        this.studioEntityClazz = studioEntityClazz;
        this.studioOdps = studioOdps;
    }

    private Iterator<E> transformIterator(Iterator<E> fromIt) {
        // Guava's transform is lazy, so each element is converted as the iterator reaches it, and
        // an entity that cannot be converted comes back as a null element.
        return Iterators.transform(fromIt, (E st) -> transform(st));
    }

    // Wraps the entity in studioEntityClazz via its (entity, Odps) constructor
    private E transform(E from) {
        if (from == null) {
            return null;
        }
        try {

            Class<? extends OdpsEntity> entityClazz = ((Class<? extends OdpsEntity>) from.getClass());
            Constructor<?>[] constructors = studioEntityClazz.getConstructors();
            // Takes the first public constructor with two parameters where the first accepts the
            // entity's runtime class and the second is Odps or a subtype. For example, a
            // constructor taking (Table, StudioOdps) matches any entity whose class implements
            // Table. No match gives null.
            for (Constructor<?> c : constructors) {
                Class<?>[] parameterTypes = c.getParameterTypes();
                if (parameterTypes != null && parameterTypes.length == 2 && parameterTypes[0].isAssignableFrom(entityClazz)
                        && Odps.class.isAssignableFrom(parameterTypes[1])) {
                    return studioEntityClazz.getConstructor(parameterTypes[0], parameterTypes[1]).newInstance(from, studioOdps);
                }
            }
            return null;
        } catch (Throwable e) {
            // Any failure, including a constructor that throws, is logged with the entity's
            // project and name and turned into null.
            StudioManager.getInstance().getStudioLogger()
                         .warn(StudioOdpsEntityContainerBase.class,
                                 "transform fail, project=" + from.getProject() + ", name=" + from.getName(), e);
            return null;
        }
    }

    @Override
    public Iterator<E> iterator() {

        return transformIterator(odpsEntityContainer.iterator());
    }

    @Override
    public E get(String entityName) {
        return transform(odpsEntityContainer.get(entityName));
    }

    @Override
    public boolean exists(String entityName) {
        // Answered by the wrapped container without converting anything, so it can be true even
        // where get would return null after a failed conversion.
        return odpsEntityContainer.exists(entityName);
    }

    public StudioOdps getStudioOdps() {
        return studioOdps;
    }

    public void create(E entity) {
    }

    public void delete(String name) {
    }

    @Override
    public Icon getIcon() {
        return StudioManager.icons().DEFAULT_ICON();
    }

    public EntityType getEntityType() {
        // Decided by the concrete subclass; any other subclass gets null.
        if (this instanceof StudioOdpsTables){
            return EntityType.TABLE;
        }
        if (this instanceof StudioOdpsFunctions){
            return EntityType.FUNCTION;
        }
        if (this instanceof StudioOdpsResources){
            return EntityType.RESOURCE;
        }
        return null;
    }

    public StudioOdpsProject getOdpsProject() {
        // Looked up on each call from the StudioOdps endpoint and default project.
        return StudioManager.getInstance().getStudioOdpsProjects().get(studioOdps.getEndpoint(), studioOdps.getDefaultProject());
    }
    
    
}
