/*
 * Holds one observable value of any type; components sharing this ViewModel set and observe it,
 * and setValue must run on the main thread.
 */
package com.belrelin.caiwang.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedViewModel extends ViewModel {
    private final MutableLiveData<Object> searchQuery = new MutableLiveData<>();

    public LiveData<Object> getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(Object query) {
        searchQuery.setValue(query);
    }
}
