/*
 * Edits and deletes a user's placed portal elements in webos_personalelement, per theme.
 * updateElement builds its SET clause only from non-null geometry values, with column names fixed
 * in code and values bound as parameters.
 */
package com.quaralia.frame.service.ui.uiset.app.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.uiset.app.api.IPersonalElementService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 个人 Web 桌面元素（WebOS_PersonalElement）
 */
@Service
public class PersonalElementServiceImpl implements IPersonalElementService
{
    @Override
    public void updateElement(String eleGuid, String left, String top, String width, String height, String userGuid,
            String theme)
    {
        StringBuilder sets = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // Pairs of column name and new value, in the order their params are appended.
        String[][] cols = {{"posleft", left}, {"postop", top}, {"width", width}, {"height", height}};
        for (String[] c : cols) {
            if (c[1] != null) {
                // A comma goes only before the second and later assignments: left and width
                // non-null give "posleft = ?, width = ?".
                sets.append(sets.length() == 0 ? "" : ", ").append(c[0]).append(" = ?");
                params.add(c[1]);
            }
        }
        // With all four values null there is nothing to set, and an empty SET clause would be
        // invalid SQL, so no query runs.
        if (sets.length() == 0) {
            return;
        }
        // WHERE values follow the SET values to match placeholder order.
        params.add(eleGuid);
        params.add(userGuid);
        params.add(theme);
        CommonDao.getInstance().execute("update webos_personalelement set " + sets
                + " where eleguid = ? and userguid = ? and theme = ?", params.toArray());
    }

    @Override
    public void removeElement(String eleGuid, String userGuid, String theme)
    {
        CommonDao.getInstance().execute("delete from webos_personalelement where eleguid = ? and userguid = ? and theme = ?",
                eleGuid, userGuid, theme);
    }
}
