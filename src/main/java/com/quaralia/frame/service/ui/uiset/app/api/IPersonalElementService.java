/*
 * Moves, resizes or removes an element on a user's desktop, per theme.
 */
package com.quaralia.frame.service.ui.uiset.app.api;

/**
 * 个人 Web 桌面上的元素
 */
public interface IPersonalElementService
{
    /** 参数为 null 的项不变 */
    void updateElement(String eleGuid, String left, String top, String width, String height, String userGuid,
            String theme);

    void removeElement(String eleGuid, String userGuid, String theme);
}
