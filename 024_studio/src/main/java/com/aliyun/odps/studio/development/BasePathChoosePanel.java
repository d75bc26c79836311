/*
 * Shows a read-only target path and a browse button for choosing where an item is synced inside a
 * D2 project. resetD2Project clears the path and asynchronously looks up the BaseSyncProject whose
 * id matches the service project's base project. The browse button does nothing until that lookup
 * has set d2Project. The dialog checks that the chosen folder or file suits the current nodeType
 * and sync type, then stores the path, file name, folder flag and sync type in shared fields. init
 * restores the same fields from a saved record, and getD2Folder strips the file name back off the
 * stored path.
 */
package com.aliyun.odps.studio.development;

import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.DataWorksPathChoosePanel;
import com.aliyun.odps.studio.integration.base.entity.BaseChildFolder;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.project.odps.ServiceProject;

import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BasePathChoosePanel extends JPanel {

  /**
   * A business-process target path must contain FUNCTION for a function node or RESOURCE for a
   * resource node.
   */
  private static final String FUNCTION = "函数";
  private static final String RESOURCE = "资源";

  /**
   * Holds the folder path, or the folder path followed by the file name when a file was chosen. It
   * is not editable, so it changes only through the dialog, init, resetD2Project and setNodeType.
   */
  private JTextField d2Folder = new JTextField(25);
  private JButton d2FolderBtn = new JButton(StudioBundle.msg("odps.integrate.d2.sync.target.browser"));
  //基于D2接口增加的扩展
  private BaseSyncProject d2Project; //D2项目
  private NodeType nodeType; //D2节点类型
  private String fileName; //文件名
  private boolean isFolder; //是否为目录，true-目录，false-文件
  private BaseSyncService.SyncType syncType; //同步类型

  public BasePathChoosePanel(String label) {
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(new JLabel(label));
    d2Folder.setEditable(false);
    add(d2Folder);
    add(Box.createHorizontalGlue());
    add(d2FolderBtn);
    initListener();
  }

  private void initListener() {
    d2FolderBtn.addActionListener(e -> {
      // If the lookup is pending, has failed or found no match, d2Project is null and the click is
      // ignored.
      if (d2Project != null) {
        // The current nodeType is passed as the only entry in the filter list.
        DataWorksPathChoosePanel pathChoosePanel = new DataWorksPathChoosePanel(d2Project, Arrays.asList(nodeType));
        StudioUIManager.getInstance().getUI()
            .asyncShowModelPane(this,
                                pathChoosePanel,
                                StudioBundle.msg("odps.integrate.d2.sync.choose.target.title"),
                                closeDialog -> {
                                  //校验输入
                                  boolean isPass = pathChoosePanel.checkInput(() -> {
                                    // The check returns an empty string when the selection is
                                    // acceptable and a message otherwise.
                                    String message = "";
                                    Object selectedNode1 = pathChoosePanel.getSelectedNode();
                                    // Any selected node that is not a BaseChildFolder is treated
                                    // as a ChildFile.
                                    String selectedFolder =
                                        (selectedNode1 instanceof BaseChildFolder) ?
                                        ((BaseChildFolder) selectedNode1).getAbsolutePath() :
                                        ((ChildFile) selectedNode1).getAbsolutePath();
                                    BaseSyncService.SyncType syncType = (selectedNode1 instanceof BaseChildFolder) ?
                                        ((BaseChildFolder) selectedNode1).getSyncType() : ((ChildFile) selectedNode1).getSyncType();
                                    // For example, a resource node aimed at a business-process
                                    // path that lacks RESOURCE is rejected with the resource
                                    // mismatch message.
                                    if (syncType == BaseSyncService.SyncType.BUSINESS_PROCESS) {
                                      if (nodeType.isFunction() && !selectedFolder.contains(FUNCTION)) {
                                        message = StudioBundle.msg("integration.dataworks.export.businessProcess.function.type.missMatch.error");
                                      } else if (nodeType.isResource() && !selectedFolder.contains(RESOURCE)) {
                                        message = StudioBundle.msg("integration.dataworks.export.businessProcess.resource.type.missMatch.error");
                                      }
                                    } else if (syncType == BaseSyncService.SyncType.MANUAL_TASKS ||
                                               syncType == BaseSyncService.SyncType.TEMP_QUERY) {
                                      // Manual-task and temp-query targets reject functions and
                                      // resources outright; all other sync types pass the check.
                                      if (nodeType.isFunction() || nodeType.isResource()) {
                                        message = StudioBundle.msg("integration.dataworks.export.tempAndManual.type.missMatch.error");
                                      }
                                    }
                                    return message;
                                  });
                                  // A failed check returns without closing, so the dialog stays
                                  // open for another choice.
                                  if (!isPass) {
                                    return;
                                  }
                                  closeDialog.closeDialog();
                                  Object selectedNode = pathChoosePanel.getSelectedNode();
                                  // A folder clears fileName, so getD2Folder returns the text
                                  // unchanged. A file keeps its name, so getD2Folder can cut it
                                  // off.
                                  if (selectedNode instanceof BaseChildFolder) {
                                    d2Folder.setText(((BaseChildFolder) selectedNode).getAbsolutePath());
                                    fileName = null;
                                    syncType = ((BaseChildFolder) selectedNode).getSyncType();
                                    isFolder = true;
                                  } else if (selectedNode instanceof ChildFile) {
                                    d2Folder.setText(((ChildFile) selectedNode).getAbsolutePath());
                                    fileName =  ((ChildFile) selectedNode).getFileName();
                                    syncType = ((ChildFile) selectedNode).getSyncType();
                                    isFolder = false;
                                  }
                                });
      }
    });
  }

  public void resetD2Project(ServiceProject serviceProject) {
    // The old project and path are cleared at once, so the browse button stays inert until the
    // async lookup finishes.
    d2Project = null;
    d2Folder.setText(null);
    // A missing service project or base project id leaves d2Project null.
    if (serviceProject == null || serviceProject.getBaseProject() == null) {
      return;
    }
    String projectId = serviceProject.getBaseProject();
    RemoteProxy.fetchBaseProjects(LoginUtil.getLoginAk(),
                                  new AsyncFinishListener<List<BaseSyncProject>>() {
                                    @Override
                                    public void taskFinished(List<BaseSyncProject> result) {
                                      BaseSyncProject baseSyncProject = null;
                                      // The first project whose id equals the base project id is
                                      // used; if none matches, d2Project is set to null.
                                      for (BaseSyncProject bsp : result) {
                                        if (bsp.getProjectId().equals(projectId)) {
                                          baseSyncProject = bsp;
                                          break;
                                        }
                                      }
                                      d2Project = baseSyncProject;
                                    }

                                    @Override
                                    public void taskError(Exception e) {
                                      String msg = StudioBundle.msg("odps.integrate.d2.sync.list.project.error", LoginUtil.getLoginAk().getAccountName(), e.getMessage());
                                      StudioManager.getInstance().getStudioLogger().error(BasePathChoosePanel.class, msg, e);
                                    }
                                  });
  }

  public void init(BaseSavedRecord record) {
    if (record != null) {
      fileName = record.getTargetFile();
      if (StringUtil.isNotBlank(record.getTargetFolder())) {
        String filePath = record.getTargetFolder();
        if (StringUtil.isNotBlank(fileName)) {
          // Joined without a separator; for example, folder /a/b/ and file x.py give /a/b/x.py,
          // which getD2Folder later cuts back to /a/b/.
          filePath = filePath + fileName;
        }
        d2Folder.setText(filePath);
      }
      // A blank file name marks the target as a folder.
      isFolder = StringUtil.isBlank(fileName);
      syncType = record.getSyncType();
      // Called last: if the record's node type does not enable the button, setNodeType clears the
      // path that was just restored.
      setNodeType(record.getNodeType());
    }
  }

  public String getD2Folder() {
    String text = d2Folder.getText();
    // Null or blank text is returned as it is.
    if (!StringUtil.isNotBlank(text)) {
      return text;
    }
    if (!isFolder()) {
      //剔除文件名
      String fileName = getFileName();
      // Cuts at the last occurrence of the file name. If the name is not found, a warning is
      // logged and null is returned.
      int index = text.lastIndexOf(fileName);
      if (index < 0) {
        StudioManager.getInstance().getStudioLogger().warn(BasePathChoosePanel.class, StudioBundle.msg("odps.integrate.d2.sync.error.target.folder.non.exists", fileName, text));
        return null;
      }
      text = text.substring(0, index);
    }
    return text;
  }

  public BaseSyncProject getD2Project() {
    return d2Project;
  }

  public NodeType getNodeType() {
    return nodeType;
  }

  public void setNodeType(NodeType nodeType) {
    this.nodeType = nodeType;
    // Only PYTHON and FUNCTION enable the button. Any other type, including null, disables it and
    // clears the path.
    d2FolderBtn.setEnabled(nodeType == NodeType.PYTHON || nodeType == NodeType.FUNCTION);
    if (!d2FolderBtn.isEnabled()) {
      d2Folder.setText(null);
    }
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public boolean isFolder() {
    return isFolder;
  }

  public void setFolder(boolean folder) {
    isFolder = folder;
  }

  public BaseSyncService.SyncType getSyncType() {
    return syncType;
  }

  public void setSyncType(BaseSyncService.SyncType syncType) {
    this.syncType = syncType;
  }
}
