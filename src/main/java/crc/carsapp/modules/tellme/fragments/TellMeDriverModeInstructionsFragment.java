/*
 * The first page of the driver-mode album, which only inflates the static instructions layout; the
 * swipe pager always places it at position 0.
 */
package crc.carsapp.modules.tellme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import crc.carsapp.R;
import crc.carsapp.fragments.AlbumItemFragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TellMeDriverModeInstructionsFragment extends AlbumItemFragment {
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tellme_drivermode_instructions, container, false);
    }

}
