/*
 * Checks that this package's XLib task builders, which build the newer SDK Task types, send the
 * same method name and property list as the older client's builders of the same names. Each task
 * is reduced to a text: the method, then one name=value line per property, in order. New tasks are
 * read through their getters. Old tasks are marshalled to XML with JAXB, and their Method and
 * Property elements are pulled out with regular expressions. The SVD task is also pinned to a
 * literal text.
 */
package com.aliyun.openservices.odps.console.xlib.jobs;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.Task;
import com.aliyun.odps.task.MatrixTask;
import com.aliyun.odps.task.StatTask;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class XLibBuildersTest {

  /** The method and the properties, in order, of a task built on the newer SDK types. */
  private static String describe(Task task) {
    // Any task that is not a MatrixTask is cast to StatTask, so another Task type makes this throw
    // ClassCastException.
    boolean matrix = task instanceof MatrixTask;
    StringBuilder sb = new StringBuilder(matrix ? ((MatrixTask) task).getMethod()
                                                : ((StatTask) task).getMethod()).append('\n');
    for (Task.Property p : matrix ? ((MatrixTask) task).getXLibProperties()
                                  : ((StatTask) task).getXLibProperties()) {
      sb.append(p.getName()).append('=').append(p.getValue()).append('\n');
    }
    return sb.toString();
  }

  /** The same, read from the job XML that 030's client sends for its task. */
  private static String describe(com.aliyun.openservices.odps.jobs.Task task) throws Exception {
    StringWriter xml = new StringWriter();
    JAXBContext.newInstance(task.getClass()).createMarshaller().marshal(task, xml);
    // The XML must contain a Method element: the result of find is not checked, and group(1)
    // throws IllegalStateException when nothing matched. The lazy match takes the first element
    // only.
    Matcher m = Pattern.compile("<Method>(.*?)</Method>").matcher(xml.toString());
    m.find();
    StringBuilder sb = new StringBuilder(m.group(1)).append('\n');
    // The pattern needs Name and Value with no whitespace between tags; that holds because JAXB
    // writes unformatted XML by default. Escaped characters are kept in their escaped form.
    m = Pattern.compile("<Property><Name>(.*?)</Name><Value>(.*?)</Value></Property>")
        .matcher(xml.toString());
    while (m.find()) {
      sb.append(m.group(1)).append('=').append(m.group(2)).append('\n');
    }
    return sb.toString();
  }

  @Test
  public void buildersSendTheOldClientsMethodsAndPropertyKeys() throws Exception {
    // tol is not an argument; the builder adds it, written the way Java prints the double 1.0E-6.
    // k=100 comes from the last argument.
    assertEquals("partial_svd\nA=a\nU=u\nS=s\nV=v\nk=100\ntol=1.0E-6\n",
                 describe(MatrixAlgorithm.svdTask("a", "u", "s", "v", 100)));
    assertEquals(describe(com.aliyun.openservices.odps.jobs.xlib.MatrixAlgorithm
                              .svdTask("a", "u", "s", "v", 100)),
                 describe(MatrixAlgorithm.svdTask("a", "u", "s", "v", 100)));
    assertEquals(describe(com.aliyun.openservices.odps.jobs.xlib.MatrixAlgorithm
                              .appendTableTask("l", "c1", "r", "c2", "o", "n")),
                 describe(MatrixAlgorithm.appendTableTask("l", "c1", "r", "c2", "o", "n")));
    assertEquals(describe(com.aliyun.openservices.odps.jobs.xlib.MachineLearningAlgorithm
                              .LogisticRegressionTrainTask("f", "m", "l")),
                 describe(MachineLearningAlgorithm.LogisticRegressionTrainTask("f", "m", "l")));
    assertEquals(describe(com.aliyun.openservices.odps.jobs.xlib.MachineLearningAlgorithm
                              .LogisticRegressionPredictTask("f", "m", "l", "p")),
                 describe(MachineLearningAlgorithm.LogisticRegressionPredictTask("f", "m", "l", "p")));
    assertEquals(describe(com.aliyun.openservices.odps.jobs.xlib.StatAlgorithm
                              .sortRankTask("t", "c", "s", "r", "id", "g")),
                 describe(StatAlgorithm.sortRankTask("t", "c", "s", "r", "id", "g")));
    assertEquals(describe(com.aliyun.openservices.odps.jobs.xlib.StatAlgorithm
                              .SummaryTask("t", "p", "o", "op")),
                 describe(StatAlgorithm.SummaryTask("t", "p", "o", "op")));
  }
}
