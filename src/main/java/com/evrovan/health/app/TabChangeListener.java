package com.evrovan.health.app;

/**
 * Callback for tab selection and scroll transition.
 */
public interface TabChangeListener {
    /**
     * Called with the index of the newly selected tab.
     */
    void onTabSelected(int position);

    /**
     *
     * @param position 位置
     * @param positionOffset 偏移量
     */
    void onTabScrolled(int position, int positionOffset);
}
