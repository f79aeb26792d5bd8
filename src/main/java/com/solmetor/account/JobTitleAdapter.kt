/*
 * Keeps the full list of job titles and a filtered list derived from it. Either setter rebuilds
 * the filtered list and redraws, so titles and query can be set in any order. Rows show only the
 * filtered list, and a tap hands the title and its row view to the listener.
 */
package com.solmetor.account

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solmetor.R

/**
 * Lists the job titles; with a query set, only the titles that contain it, ignoring case.
 */
class JobTitleAdapter(val context: Context, val listener: JobTitleSelectedListener) :
    RecyclerView.Adapter<JobTitleAdapter.Holder>() {

    interface JobTitleSelectedListener {
        fun onJobTitleSelectedListener(jobTitle: String, itemView: View)
    }

    private var jobTitleList: List<String> = emptyList()
    private var currentQuery: String? = null
    private var filteredList: List<String> = emptyList()

    fun setJobTitleList(jobTitles: MutableList<String>) {
        // toList copies the caller's list, so later changes to it don't reach the adapter until it
        // is set again.
        jobTitleList = jobTitles.toList()
        updateFilteredList()
    }

    fun setCurrentQuery(query: String?) {
        currentQuery = query
        updateFilteredList()
    }

    private fun updateFilteredList() {
        val query = currentQuery
        // A null query keeps every title, and so does an empty one, since every string contains
        // it; "eng" keeps "Engineer".
        filteredList = if (query == null) jobTitleList else jobTitleList.filter { it.contains(query, true) }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = filteredList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_job_title, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val jobTitle = filteredList[position]
        holder.title.text = jobTitle
        // The title is captured at bind time, so a recycled row reports the title it now shows.
        holder.itemView.setOnClickListener { listener.onJobTitleSelectedListener(jobTitle, holder.itemView) }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.textViewJobTitle)
    }
}
