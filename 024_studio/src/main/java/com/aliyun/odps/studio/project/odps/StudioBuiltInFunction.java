/*
 * A built-in function entry shown with the function icon, built from strings whose type and scope
 * are turned into enums. isAvailable uses the scope to decide whether the function is offered for
 * internal or external use.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.project.api.Iconable;

import javax.swing.Icon;

public class StudioBuiltInFunction implements Iconable {
    public enum TypeForDoc {
        Date,
        Mathematical,
        Window,
        String,
        Aggregation,
        Other
    }

    public enum Scope {
        external,
        internal,
        all
    }

    private String name;
    private TypeForDoc type;
    private Scope scope;

    public StudioBuiltInFunction(String name, String type, String scope) {
        this.name = name;
        if (type != null) {
            // Enum.valueOf throws IllegalArgumentException for a string that is not an exact
            // constant name, such as "date" instead of "Date". A null type stays null.
            this.type = TypeForDoc.valueOf(type);
        }
        if (scope != null) {
            this.scope = Scope.valueOf(scope);
        } else {
            // A missing scope makes the function available in both modes.
            this.scope = Scope.all;
        }
    }

    public String getName() {
        return name;
    }

    public TypeForDoc getType() {
        return type;
    }

    public Scope getScope() {
        return scope;
    }

    public boolean isAvailable(boolean isInternal) {
        // For example, scope internal gives true only when isInternal is true, while scope all
        // gives true either way.
        if (scope == Scope.all) {
            return true;
        }

        if (isInternal) {
            return scope == Scope.internal;
        } else{
            return scope == Scope.external;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return StudioManager.icons().FUNCTION();
    }
}
