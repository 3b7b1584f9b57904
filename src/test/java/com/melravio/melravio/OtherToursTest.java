/*
 * Checks that the other-tours mapper hands the server's monument list to its listener, and that a
 * request the server refuses reaches the same listener as a failure. Delivery is asynchronous, so
 * the test polls with AppRun.await for up to 20000 ms. Both requests share one listener, and its
 * two lists collect the callbacks so they can be counted across both calls.
 */
package com.melravio.melravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melravio.melravio.data.ToursData;
import com.melravio.melravio.data.response.OtherToursResponse;
import com.melravio.melravio.mapper.GetOtherToursMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OtherToursTest {

    @Test
    public void otherMonumentsComeFromTheServer() {
        List<OtherToursResponse> delivered = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        GetOtherToursMapper.OnGetToursListener listener = new GetOtherToursMapper.OnGetToursListener() {
            @Override
            public void onTaskCompleted(OtherToursResponse otherToursResponse) {
                delivered.add(otherToursResponse);
            }

            @Override
            public void onFailure(Throwable t) {
                failures.add(t);
            }
        };
        new GetOtherToursMapper().getFiles("android", listener);
        assertTrue(AppRun.await(() -> !delivered.isEmpty(), 20000));
        // Only the first delivery is read. Each ToursData is reduced to its monument name, so the
        // checks below look at names only.
        List<String> names = delivered.get(0).getData().stream().map(ToursData::getMonumentName)
                .collect(Collectors.toList());
        assertEquals(5, names.size());
        assertTrue(names.contains("Taj Mahal") && names.contains("Qutub Minar"));

        // a request the server refuses (it serves android only) reaches the listener as a failure
        new GetOtherToursMapper().getFiles("ios", listener);
        assertTrue(AppRun.await(() -> !failures.isEmpty(), 20000));
        // A size still of 1 shows that the refused request called onFailure alone and never also
        // called onTaskCompleted.
        assertEquals(1, delivered.size());
    }
}
