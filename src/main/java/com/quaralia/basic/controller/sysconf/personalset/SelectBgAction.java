/*
 * Lists the background images in image/<path>/bg/ of the deployed web app as grid rows of five.
 * pageLoad builds the folder from the path request parameter. The lazily created grid model checks
 * that the folder resolves inside the image folder before it reads any files. Each cell holds the
 * context path, the web-relative image path and the file name, joined by #.
 */
package com.quaralia.basic.controller.sysconf.personalset;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.file.FileMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 选择背景Action
 */
@RestController("selectbgaction")
@Scope("request")
public class SelectBgAction extends BaseController
{

    private DataGridModel<Record> model;
    private String path;

    @Override
    public void pageLoad() {
        path = getRequestParameter("path");
        // The request value is joined as given; fetchData's folder check runs on the resolved
        // result.
        path = ClassPathUtil.getDeployWarPath() + "image/" + path + "/bg/";
    }

    public DataGridModel<Record> getDataGridData() {
        if (model == null)
        {
            model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // first, pageSize and the sort arguments are not used; every row is returned
                    // at once.
                    List<Record> result = new ArrayList<Record>();
                    if (!isUnderImageFolder(SelectBgAction.this.path))
                    {
                        this.setRowCount(0);
                        return result;
                    }
                    List<FileMessage> list = FileManagerUtil.getFileMsg(SelectBgAction.this.path, false, null);
                    Record item = null;
                    // 每行放5张图片，首个占位的null在最后移除
                    for (int i = 0; i < list.size(); i++)
                    {
                        // Every fifth file starts a new row, and the first add stores the initial
                        // null, which is removed after the loop. Seven files give [null, row of 5,
                        // row of 2], so 2 rows; zero files give [null], then an empty list.
                        if (i % 5 == 0)
                        {
                            result.add(item);
                            item = new Record();
                        }
                        String imgurl = list.get(i)
                                .getFilePath()
                                .substring(ClassPathUtil.getDeployWarPath().length() - 1);
                        // Keys run image1 to image5 by position in the row.
                        item.put("image" + (i % 5 + 1), SelectBgAction.this.getRequestContextPath() + "#" + imgurl
                                + "#" + list.get(i).getFileName());
                    }
                    result.add(item);
                    result.remove(0);
                    this.setRowCount(result.size());
                    return result;
                }
            };
        }
        return model;
    }

    private static boolean isUnderImageFolder(String dir) {
        try
        {
            String base = new File(ClassPathUtil.getDeployWarPath(), "image").getCanonicalPath();
            String target = new File(dir).getCanonicalPath();
            // Canonical paths resolve .. and links. Requiring base plus a separator accepts only
            // folders strictly inside image, not image itself or a sibling such as image2.
            return target.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
