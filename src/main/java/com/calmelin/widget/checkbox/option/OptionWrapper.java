/*
 * Keeps an ordered list of Option objects and answers selection queries over it. Options are built
 * from text titles, preset as checked by index, then read back as checked options, texts or
 * positions. The single-choice flag only limits how many indices one preset call applies.
 */
package com.calmelin.widget.checkbox.option;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionWrapper {

    /**
     * Returned as-is by getOptions, so callers that change that list change this wrapper's
     * contents.
     */
    private List<Option> options = new ArrayList<>();
    private boolean singleChoice;
    private boolean enabled = true;


    public OptionWrapper() {
    }

    public OptionWrapper(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }


    public Option getOption(int index) {
        return options.get(index);
    }

    public List<Option> getOptions() {
        return options;
    }


    public void copyFrom(OptionWrapper optionWrapper) {
        options.clear();
        // Adds the other wrapper's Option references, so both wrappers share the same objects and
        // checking one shows in the other.
        options.addAll(optionWrapper.getOptions());
        enabled = optionWrapper.isEnabled();
        singleChoice = optionWrapper.singleChoice;
    }


    public void addOptions(List<? extends CharSequence> titles) {
        if (titles == null || titles.size() == 0) return;
        for (CharSequence s : titles) {
            // Null or empty titles are skipped, so positions can shift: titles ["A", "", "B"] give
            // two options with "B" at index 1.
            if (TextUtils.isEmpty(s)) continue;
            Option option = new Option(s);
            options.add(option);
        }
    }

    public void selectIndices(Integer... indices) {
        if (indices == null || indices.length == 0) return;
        List<Integer> integers = Arrays.asList(indices);
        selectIndexList(integers);
    }

    /**
     * 获取选中的选项
     */
    public List<Option> getCheckedOptions() {
        List<Option> options = new ArrayList<>();
        for (Option option : this.options) {
            if (option != null && option.isChecked()) options.add(option);
        }
        return options;
    }


    /**
     * 设置选中的索引
     */
    public void selectIndexList(List<Integer> selectedIndices) {
        // Only ever sets options checked and never clears others; indices outside 0..size-1 are
        // skipped. In single-choice mode it stops at the first valid index, so [5, 1, 2] over
        // three options checks only index 1.
        if (selectedIndices == null || selectedIndices.size() == 0) return;
        for (int i : selectedIndices) {
            if (i < options.size() && i>=0){
                options.get(i).setChecked(true);
                if (singleChoice) {
                    break;
                }
            }
        }
    }

    /**
     * 获取选中项
     */
    public List<CharSequence> getCheckedTexts() {
        List<CharSequence> texts = new ArrayList<>();

        for (Option option : this.options) {
            if (option != null && option.isChecked()) texts.add(option.getText());
        }
        return texts;
    }

    /**
     * 获取选中项的索引
     */
    public List<Integer> getCheckedIndices() {
        List<Integer> indices = new ArrayList<>();

        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            if (option != null && option.isChecked())
                indices.add(i);
        }
        return indices;
    }

    /**
     * 获取全部是否可用
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSingleChoice() {
        return singleChoice;
    }
}
