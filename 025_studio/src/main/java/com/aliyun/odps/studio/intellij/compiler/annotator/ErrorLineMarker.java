/*
 * Registered as a related-item line marker provider but never adds to the result collection, so no
 * element gets a gutter marker.
 */
package com.aliyun.odps.studio.intellij.compiler.annotator;

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ErrorLineMarker extends RelatedItemLineMarkerProvider {
	@Override
	protected void collectNavigationMarkers(@NotNull PsiElement element, Collection<? super RelatedItemLineMarkerInfo> result) {
		// Don't show line markers!
	}
}
