/*
 * Shows notes ordered by pertains_to with a time label that follows the device's 12/24-hour
 * setting and adds the date when the notes span more than a day. setNotes must run before the list
 * is drawn. insertNote and removeNote edit the list in place and notify the RecyclerView so later
 * rows rebind. Tapping a row opens an EditNoteDialog with this adapter, the row's position and its
 * note.
 */
package app.ui.adapters;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.EditNoteDialog;

import com.prirovo.pressdemo.AppUtils;
import com.prirovo.pressdemo.DataTypes.Note;
import com.prirovo.pressdemo.MainActivity;
import com.prirovo.pressdemo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteHolder>
{

  public static class NoteHolder extends RecyclerView.ViewHolder
  {
    TextView noteText;
    TextView timeText;
    LinearLayout rowContainer;

    public NoteHolder(View itemView)
    {
      super(itemView);
      this.noteText = itemView.findViewById(R.id.note_text_time);
      this.timeText = itemView.findViewById(R.id.note_time_text);
      this.rowContainer = itemView.findViewById(R.id.note_row_container);
    }
  }

  private final MainActivity activity;
  private List<Note> notes;
  /**
   * Starts true and is only ever cleared, in onBindViewHolder; once cleared it stays false for
   * every later bind.
   */
  private boolean sameDay = true;

  public NoteAdapter(MainActivity activity)
  {
    this.activity = activity;
  }

  /**
   * The range notification rebinds rows from index on, so their click listeners capture the
   * shifted positions: after removing index 2 of five notes, the note formerly at index 3 is
   * rebound as 2.
   */
  public void removeNote(int index)
  {
    this.notes.remove(index);
    notifyItemRemoved(index);
    notifyItemRangeChanged(index, this.notes.size());
  }

  public void onBindViewHolder(final NoteHolder holder, final int position)
  {
    final Note note = this.notes.get(position);
    // setNotes sorts ascending, so this is the start of the earliest note's day.
    long startOfDay = AppUtils.startOfDay(this.notes.get(0).pertains_to);
    int i = 0;
    String timeFormat;
    int stop = this.notes.size() - 1;
    // Show dates only when the notes span more than one day
    while (i <= stop)
    {
      // 86,400,000 ms is 24 hours. With a first note at 09:00 the base is 00:00 that day; a note
      // at 08:00 the next day is 32 hours past it and clears sameDay, while one at exactly 00:00
      // the next day is not past it.
      if (this.notes.get(i).pertains_to - startOfDay > 86400000)
      {
        this.sameDay = false;
      }
      i++;
    }
    // Locale.US keeps digits and AM/PM markers in the US form whatever the device language.
    if (DateFormat.is24HourFormat(this.activity.getApplicationContext()))
    {
      if (this.sameDay)
      {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
        timeFormat = formatter.format(new Date(note.pertains_to));
      } else
        {
        SimpleDateFormat formatter = new SimpleDateFormat("d/MM HH:mm", Locale.US);
        timeFormat = formatter.format(new Date(note.pertains_to));
       }
    } else
    {
      if (this.sameDay)
      {
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm aa", Locale.US);
        timeFormat = formatter.format(new Date(note.pertains_to));

      } else
      {
        SimpleDateFormat formatter = new SimpleDateFormat("d/MM h:mm aa", Locale.US);
        timeFormat = formatter.format(new Date(note.pertains_to));
      }
    }
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(note.pertains_to);
    // A timestamp at exactly the start of its day is shown as All Day instead of a time.
    if (AppUtils.startOfDay(cal).getTimeInMillis() == note.pertains_to)
    {
      timeFormat = "All Day";
    }
    final String text = note.text;
    final String time = timeFormat;
    holder.noteText.setText(text);
    holder.timeText.setText(time);
    // position is captured at bind time; the notify calls in insertNote and removeNote rebind
    // later rows so it stays current.
    holder.rowContainer.setOnClickListener(view -> NoteAdapter.this.openNote(position, note, view));
  }

  public NoteHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View noteView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note, parent, false);
    NoteHolder noteHolder = new NoteHolder(noteView);
    return noteHolder;
  }

  public void setNotes(List<Note> notes)
  {
    // Sorts the caller's list in place, earliest pertains_to first, and keeps that same list; no
    // change notification is sent.
    Collections.sort(notes, (a, b) -> compareByTime(a, b));
    this.notes = notes;
  }

  private static int compareByTime(Note a, Note b)
  {
    return Long.compare(a.pertains_to, b.pertains_to);
  }

  /**
   * Inserting at index shifts later rows down; the range notification rebinds them so their
   * captured positions update.
   */
  public void insertNote(int index, Note note)
  {
    this.notes.add(index, note);
    notifyItemInserted(index);
    notifyItemRangeChanged(index, this.notes.size());
  }

  private void openNote(final int position, final Note note, final View view)
  {
    EditNoteDialog noteDialog = new EditNoteDialog(this.activity, this, position, note);
    AppUtils.showDialog(this.activity, noteDialog);
  }

  public int getItemCount()
  {
    return this.notes.size();
  }
}
