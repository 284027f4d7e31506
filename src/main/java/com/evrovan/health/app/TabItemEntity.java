package com.evrovan.health.app;

/**
 * One bottom tab: its title and its icons when selected and not selected (resource ids).
 */
public class TabItemEntity {
    private int title;
    private int selectedIcon;
    private int unselectedIcon;

    public TabItemEntity(int title, int selectedIcon, int unselectedIcon) {
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unselectedIcon = unselectedIcon;
    }

    public int getTitle() {
        return title;
    }

    public int getSelectedIcon() {
        return selectedIcon;
    }

    public int getUnselectedIcon() {
        return unselectedIcon;
    }
}
