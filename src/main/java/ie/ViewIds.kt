package ie

import com.quarinex.horsescanner.R

/** View ids the screens look up through this holder; each is the R.id of the same name. */
object ViewIds {
    @JvmField val historyEntriesRecycler = R.id.historyEntriesRecycler
    @JvmField val noHistoryAvailable = R.id.noHistoryAvailable
    @JvmField val mainImage = R.id.mainImage
    @JvmField val textDescription = R.id.textDescription
    // breed popup, breed list
    @JvmField val breedBadgeIcon = R.id.breedBadgeIcon
    @JvmField val txtBreedName = R.id.txtBreedName
    @JvmField val txtBreedSummary = R.id.txtBreedSummary
    @JvmField val txtBreedSummaryHeading = R.id.txtBreedSummaryHeading
    @JvmField val btnShowBreed = R.id.btnShowBreed
    @JvmField val breed_me_list = R.id.breed_me_list
}
