/*
 * Shows recipe cards with title, description, image, meal type and a high, medium or low label
 * taken from the bundle's content percentage, and opens a RecipeDetailFragment on tap. The
 * description's line count depends on how many lines the title wraps to, which is known only after
 * layout. For that reason each bind registers a one-shot pre-draw listener, and onViewRecycled
 * undoes its changes before the card is reused. getFilter returns a RecipeFilter built from the
 * same list and click listener.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.CropSquareTransformation;
import app.fragments.RecipeBundleHolder;
import app.fragments.RecipeDetailFragment;
import app.fragments.RoundedTransformation;
import app.medsearch.RecipeFilter;

import com.prirovo.pressdemo.DataTypes.RecipeBundle;
import com.prirovo.pressdemo.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecipeAdapter extends RecyclerView.Adapter<RecipeAdapter.RecipeHolder> implements Filterable {
  private final RecipeBundleHolder<RecipeBundle> clickListener;
  List<RecipeBundle> recipes;
  private Filter filter;

  public RecipeAdapter(List<RecipeBundle> recipes, RecipeBundleHolder<RecipeBundle> clickListener) {
    this.recipes = recipes;
    this.clickListener = clickListener;
    filter = new RecipeFilter(recipes, clickListener);
  }

  public static class RecipeHolder extends RecyclerView.ViewHolder {

    TextView titleText, descriptionText, fodmapText, mealTypeText;
    ImageView imageView;
    CardView cardView;

    public RecipeHolder(View itemView) {
      super(itemView);
      this.titleText = itemView.findViewById(R.id.recipe_title);
      this.descriptionText = itemView.findViewById(R.id.recipe_description);
      this.imageView = itemView.findViewById(R.id.recipe_image);
      this.cardView = itemView.findViewById(R.id.recipe_card);
      this.mealTypeText = itemView.findViewById(R.id.meal_type);
      this.fodmapText = itemView.findViewById(R.id.fodmap_content);
    }
  }

  @Override
  public RecipeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View recipeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_recipe, parent, false);
    RecipeHolder recipeHolder = new RecipeHolder(recipeView);
    return recipeHolder;
  }

  @Override
  public void onViewRecycled(RecipeHolder holder) {
    super.onViewRecycled(holder);
    holder.mealTypeText.setVisibility(View.VISIBLE);
    holder.descriptionText.setVisibility(View.VISIBLE);
    holder.descriptionText.setLines(3);
  }

  @Override
  public void onBindViewHolder( final RecipeHolder holder, final int position) {
    RecipeBundle bundle = recipes.get(position);
    // Line breaks in the text become spaces, so wrapping alone decides how many lines the title
    // takes.
    holder.titleText.setText(bundle.recipe.title.replaceAll("\n", " "));
    holder.descriptionText.setText(bundle.recipe.subtitle.replaceAll("\n", " "));

    // Adds a pre-draw listener on each bind that removes itself after its first run.
    holder.descriptionText.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            // Runs after layout, when the title's line count is known; removing itself first keeps
            // it from running again on every later frame.
            holder.descriptionText.getViewTreeObserver().removeOnPreDrawListener(this);
            return limitDescriptionLines(holder);
          }
        });

    // Without an image_url a fixed fallback image is loaded; both paths crop to a square and then
    // round.
    if (bundle.recipe.image_url != null)
      Picasso.get().load(bundle.recipe.image_url).transform(new CropSquareTransformation()).transform(new RoundedTransformation(50, 4)).into(holder.imageView);
    else
      Picasso.get().load("https://cdn.example/wp-content/uploads/2021/06/Header-80.jpg").transform(new CropSquareTransformation()).transform(new RoundedTransformation(50, 4)).into(holder.imageView);
    // position is captured at bind time and used to pick the recipe in openRecipe.
    holder.cardView.setOnClickListener(view -> RecipeAdapter.this.openRecipe(position, view));
    // Only the first mapping's text is shown; INVISIBLE keeps the view's space, so the card layout
    // does not shift.
    if (bundle.recipe_mappings.size() > 0)
      holder.mealTypeText.setText(bundle.recipe_mappings.get(0).text);
    else
      holder.mealTypeText.setVisibility(View.INVISIBLE);
    // The thresholds are strict: 0.9 is high, exactly 0.8 or 0.6 is medium, and 0.5 is low.
    if (bundle.getContentResult().total_percentage > 0.8f) {
      holder.fodmapText.setText(R.string.high_label);
      holder.fodmapText.setBackground(ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.rounded_fodmap_high, null));
    } else if (bundle.getContentResult().total_percentage > 0.53333336f) {
      holder.fodmapText.setText(R.string.medium_label);
      holder.fodmapText.setBackground(ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.rounded_fodmap_medium, null));
    } else {
      holder.fodmapText.setText(R.string.low_label);
      holder.fodmapText.setBackground(ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.rounded_fodmap_low, null));
    }
  }

  @Override
  public int getItemCount() {
    return recipes.size();
  }

  @Override
  public Filter getFilter() {
    // The constructor already builds a filter, so this normally returns that instance.
    if (filter == null) {
      this.filter = new RecipeFilter(recipes, this.clickListener);
    }
    return this.filter;
  }

  /**
   * A title of three or more lines hides the description, two lines limits it to two, and one line
   * leaves the current setting; for example, a two-line title gives a two-line description.
   * Returning true lets the current draw go ahead.
   */
  private boolean limitDescriptionLines(RecipeHolder holder) {

    if (holder.titleText.getLineCount() >= 3) {
      holder.descriptionText.setVisibility(View.GONE);
    } else if (holder.titleText.getLineCount() == 2) {
      holder.descriptionText.setLines(2);
    }
    return true;
  }

  /**
   * The view's context must be an AppCompatActivity for the cast. The detail fragment replaces the
   * recipe_search_layout container and is added to the back stack, so Back returns to the list.
   */
  private void openRecipe(int position, View view) {
    Fragment recipeDetailFragment = RecipeDetailFragment.newInstance(recipes.get(position));
    AppCompatActivity appCompatActivity = (AppCompatActivity) view.getContext();
    appCompatActivity.getSupportFragmentManager().beginTransaction().replace(R.id.recipe_search_layout, recipeDetailFragment, "RecipeDetailFragment").setReorderingAllowed(true).addToBackStack(null).commit();
  }
}
